/*
 * Lists BookSummary items with the item_book_list layout on top of BaseClassifyAdapter. Each row
 * is bound by a BookListViewHolder.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.BookListViewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;

public class ClassifyListAdapter extends BaseClassifyAdapter {

	public ClassifyListAdapter(Context context) {
		super(context);
	}

	@Override
	protected void initViewTypes() {
		addViewType(BookSummary.class, R.layout.item_book_list);
	}

	/**
	 * Hands the holder getHostContext() instead of the context argument, so the holder uses
	 * whatever context the base adapter reports as its host.
	 */
	protected BookListViewHolder createViewHolder(View itemView, Context context, int resId) {
		return new BookListViewHolder(itemView, getHostContext());
	}

	@Override
	protected AdvBaseViewHolder createHolder(View itemView, Context context, int resId) {
		return createViewHolder(itemView, context, resId);
	}

	@Override
	protected void onDestroy() {

	}

}
