/*
 * Shows Book entries in item_book_related, each bound by a RelatedBookHolder with no extra state.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.RelatedBookHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

public class BookRelatedAdapter extends MyBaseAdapter<Book, Void>{

	public BookRelatedAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected void onInitViewType() {
		this.addViewType(Book.class, R.layout.item_book_related);
	}

	/**
	 * The adapter has no fields, so there is nothing to release.
	 */
	@Override
	protected void onDestory() {
		
	}

	@Override
	protected AdapterViewHolder<Book, Void> onCreateViewHolder(View inflate, Context mContext) {
		return new RelatedBookHolder(inflate, mContext);
	}

}
