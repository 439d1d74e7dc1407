/*
 * Lists recharge reward options in a recycler view, one RewardConfig per row, with each row bound
 * by a RewardViewHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.RewardViewHolder;
import app.ui.holder.RewardViewHolder.RewardBackgroundPicker;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

import recharge.RewardConfig;

public class RechargeRewardAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder>{
	
	/**
	 * Created once in the constructor and handed to every holder, so all rows share the same
	 * picker instance.
	 */
	private RewardBackgroundPicker rewardCallback;

	public RechargeRewardAdapter(Context mCtx) {
		super(mCtx);
		rewardCallback=new RewardBackgroundPicker();
	}

	@Override
	protected void onDestroyAdapter() {
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		registerViewType(RewardConfig.class, R.layout.item_recharge_reward);
	}

	@Override
	protected AdvBaseViewHolder onCreateItemHolder(View view, Context context, int type) {
		// type is ignored because RewardConfig is the only registered class.
		return new RewardViewHolder(view, context,rewardCallback);
	}
}
