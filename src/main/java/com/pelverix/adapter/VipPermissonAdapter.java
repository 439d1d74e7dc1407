/*
 * Connects the base adapter to one layout and to VipPermissionHolder; VipExplainAdapter shows the
 * same VipBenefit type in another layout with no per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.ToggleStateHolder;
import app.ui.holder.VipPermissionHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.VipBenefit;

import viewholder.AdapterViewHolder;

/**
 * VIP permission list. Each VipBenefit row uses item_vip_permisson_ver and is paired with a
 * ToggleStateHolder as its per-item state.
 */
public class VipPermissonAdapter extends MyBaseAdapter<VipBenefit,ToggleStateHolder> {

    public VipPermissonAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {

        addViewType(VipBenefit.class, R.layout.item_vip_permisson_ver);
    }

    @Override
    protected AdapterViewHolder<VipBenefit, ToggleStateHolder> onCreateViewHolder(View convertView, Context context) {
        // A new holder is built on each call, and the typed return lets the compiler check it
        // against VipBenefit and ToggleStateHolder.
        return new VipPermissionHolder(convertView,context);
    }
}
