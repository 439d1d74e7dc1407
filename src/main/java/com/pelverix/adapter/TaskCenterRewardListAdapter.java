/*
 * Lists LuckyUser entries, using item_tc_reward_list_layout for each row and a RewardListHolder
 * for binding.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.RewardListHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.LuckyUser;

public class TaskCenterRewardListAdapter extends MyBaseAdapter<LuckyUser, Void>{

	public TaskCenterRewardListAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onInitViewType() {
		addViewType(LuckyUser.class, R.layout.item_tc_reward_list_layout);
	}

	@Override
	protected AdapterViewHolder<LuckyUser, Void> onCreateViewHolder(View view, Context context) {
		// A new holder is made for each inflated view. With one registered class, no type choice
		// is needed.
		return new RewardListHolder(view, context);
	}

	@Override
	protected void onDestory() {
		
	}

}
