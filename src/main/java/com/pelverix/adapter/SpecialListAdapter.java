/*
 * Lists SeriesInfo entries through MyBaseAdapter, with one layout and SpecialSeriesHolder as the
 * holder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.SpecialSeriesHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.SeriesInfo;

public class SpecialListAdapter extends MyBaseAdapter<SeriesInfo, Void>{

	public SpecialListAdapter(Context mCtx) {
		super(mCtx);
		// Called directly after super, so the layout registration in onInitViewType runs as part
		// of construction.
		onInitViewType();
	}
	

	@Override
	protected void onInitViewType() {
		addViewType(SeriesInfo.class, R.layout.item_book_special_list);
	}


	@Override
	protected AdapterViewHolder<SeriesInfo, Void> onCreateViewHolder(View view, Context context) {
		return new SpecialSeriesHolder(view, context);
	}

	@Override
	protected void onDestory() {
		
	}



}
