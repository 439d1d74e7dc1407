/*
 * Registers one layout for VipBenefit and creates a new holder on each call; VipPermissonAdapter
 * presents the same VipBenefit type with its own layout and toggle state.
 */
package com.pelverix.adapter;

import app.ui.holder.VipExplainHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.VipBenefit;

import viewholder.AdapterViewHolder;

/**
 * VIP explanation list. Each VipBenefit is one item_vip_explain_list row bound by
 * VipExplainHolder, with no per-item state.
 */
public class VipExplainAdapter extends MyBaseAdapter<VipBenefit,Void> {

    public VipExplainAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {

        addViewType(VipBenefit.class, R.layout.item_vip_explain_list);
    }

    @Override
    protected AdapterViewHolder onCreateViewHolder(View convertView, Context context) {
        // The raw AdapterViewHolder return type drops the compiler's check that the holder's type
        // arguments match VipBenefit and Void.
        return new VipExplainHolder(convertView,context);
    }
}
