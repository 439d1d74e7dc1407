/*
 * Shows ShareItem entries, each inflated from item_tc_share_panel and bound by a TodayShareHolder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.TodayShareHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.ShareItem;

public class TaskCenterShareAdapter extends MyBaseAdapter<ShareItem, Void>{

	public TaskCenterShareAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onInitViewType() {
		addViewType(ShareItem.class, R.layout.item_tc_share_panel);
	}

	@Override
	protected AdapterViewHolder<ShareItem, Void> onCreateViewHolder(View view, Context context) {
		// ShareItem is the only registered class, so every view gets the same holder class.
		return new TodayShareHolder(view, context);
	}

	@Override
	protected void onDestory() {
		
	}

}
