/*
 * Binds BatchBuyItem rows to the item_recharge_batch_buy layout. Each row gets a BatchBuyHolder
 * whose state type is ToggleStateHolder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.BatchBuyHolder;
import app.ui.holder.ToggleStateHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BatchBuyItem;

public class BatchBuyItemAdapter extends MyBaseAdapter<BatchBuyItem,ToggleStateHolder>{
	
	public BatchBuyItemAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected void onInitViewType() {
		addViewType(BatchBuyItem.class, R.layout.item_recharge_batch_buy);
	}

	/**
	 * The adapter keeps no fields of its own, so there is nothing to release.
	 */
	@Override
	protected void onDestory() {
		
	}

	@Override
	protected AdapterViewHolder<BatchBuyItem, ToggleStateHolder> onCreateViewHolder(View inflate, Context mContext) {
		return new BatchBuyHolder(inflate, mContext);
	}

}
