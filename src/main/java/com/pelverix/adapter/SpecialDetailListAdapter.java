/*
 * Lists BookSummary entries with the item_book_list layout and binds each through a
 * BookListHolder3.
 */
package com.pelverix.adapter;

import app.ui.holder.BookListHolder3;

import android.content.Context;
import android.view.View;

import app.bookmodel.BookSummary;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;

public class SpecialDetailListAdapter extends NewBaseViewAdapter{

	public SpecialDetailListAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		registerViewType(BookSummary.class, R.layout.item_book_list);
	}

	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		BookListHolder3 bookListHolder3 = new BookListHolder3(view, context);
		// The flag is set on each new holder before it is returned, so every row this adapter
		// builds carries it.
		bookListHolder3.setShowCategory(true);
		return bookListHolder3;
	}
}
