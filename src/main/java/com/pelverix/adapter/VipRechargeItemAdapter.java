/*
 * Registers the single recharge-row layout and builds a VipRechargeHolder on each
 * onCreateViewHolder call; the destroy hook is left empty.
 */
package com.pelverix.adapter;

import app.ui.holder.VipRechargeHolder;
import app.ui.holder.VipRechargeState;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.VipRechargeItem;

import viewholder.AdapterViewHolder;

/**
 * Recharge package list. Each VipRechargeItem uses item_vip_recharge and VipRechargeHolder, with a
 * VipRechargeState as its per-item state.
 */
public class VipRechargeItemAdapter extends MyBaseAdapter<VipRechargeItem,VipRechargeState> {

    public VipRechargeItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {

        addViewType(VipRechargeItem.class, R.layout.item_vip_recharge);
    }

    @Override
    protected AdapterViewHolder<VipRechargeItem, VipRechargeState> onCreateViewHolder(View convertView, Context context) {
        // The typed return lets the compiler check the holder against VipRechargeItem and
        // VipRechargeState, and with one layout no viewType choice is needed.
        return new VipRechargeHolder(convertView,context);
    }
}
