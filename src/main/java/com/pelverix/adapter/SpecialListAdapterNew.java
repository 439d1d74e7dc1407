/*
 * Lists special series built from SeriesInfo or BookSeries data. Both classes share
 * item_book_special_list_new and are bound by a SpecialNewHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.SpecialNewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.SeriesInfo;
import app.bookmodel.BookSeries;

public class SpecialListAdapterNew extends NewBaseViewAdapter{

	public SpecialListAdapterNew(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		
		registerViewType(SeriesInfo.class, R.layout.item_book_special_list_new);
		registerViewType(BookSeries.class, R.layout.item_book_special_list_new);
		
	}
	
	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		// The same holder serves both registered classes, so type and data are not inspected.
		return new SpecialNewHolder(view, context);
	}
	
	
	
}
