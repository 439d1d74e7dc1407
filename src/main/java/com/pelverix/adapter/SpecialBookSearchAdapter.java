/*
 * Lists results for a special-book search. Four book-like classes share one book row layout,
 * SearchKeyword rows use an online-item layout, and DividerItem rows use a divider layout. Every
 * row, whatever its class, gets a SpecialSearchHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.SpecialSearchHolder;

import android.content.Context;
import android.view.View;

import app.bookmodel.BookSummary;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookGroup;
import com.pelverix.model.DividerItem;
import com.pelverix.model.SearchKeyword;
import com.pelverix.model.Book;
import com.pelverix.model.BookSummary2;

public class SpecialBookSearchAdapter extends NewBaseViewAdapter{

	public SpecialBookSearchAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		
		// Each of these four classes gets its own registration, even though all of them point at
		// the same layout.
		registerViewType(Book.class, R.layout.item_special_lenovo_book_item);
		registerViewType(BookSummary.class, R.layout.item_special_lenovo_book_item);
		registerViewType(BookSummary2.class, R.layout.item_special_lenovo_book_item);
		registerViewType(BookGroup.class, R.layout.item_special_lenovo_book_item);
		
		
		
		registerViewType(SearchKeyword.class, R.layout.item_special_lenovo_online_item);
		registerViewType(DividerItem.class, R.layout.layout_divider_e5e5e5_yes_padding);

	}

	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		// The holder choice depends on neither type nor data, so per-class binding is left to the
		// holder.
		return new SpecialSearchHolder(view, context);
	}
}
