/*
 * Lists special book series from SeriesInfo or BookSeries data on top of BaseClassifyAdapter. Both
 * classes share one layout and one holder type.
 */
package com.pelverix.adapter;

import app.ui.holder.BookSpecialNewHolder;

import android.content.Context;
import android.view.View;

import app.bookmodel.BookSeries;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.SeriesInfo;

public class SpecialBookAdapter extends BaseClassifyAdapter{

	@Override
	protected AdvBaseViewHolder onCreateItemHolder(View view, Context context, int type) {
		// Goes through the protected createHolder, so a subclass can swap the holder by overriding
		// it. The type argument is not used.
		return createHolder(view, context, type);
	}

	public SpecialBookAdapter(Context mCtx) {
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
	
	protected BookSpecialNewHolder createHolder(View view, Context context, int type){
		return new BookSpecialNewHolder(view, context);
	}

}
