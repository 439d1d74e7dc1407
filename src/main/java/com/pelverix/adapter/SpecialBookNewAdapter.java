/*
 * Shows a list of Book entries, each inflated from item_special_book_new_list and bound by a
 * BookSpecialListHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.BookSpecialListHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.Book;

public class SpecialBookNewAdapter extends NewBaseViewAdapter{

	public SpecialBookNewAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		registerViewType(Book.class , R.layout.item_special_book_new_list);
	}

	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		// Book is the only registered class, so type and data are ignored when creating the
		// holder.
		return new BookSpecialListHolder(view, context);
	}
}
