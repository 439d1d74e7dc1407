package com.pelverix.adapter;

import app.ui.holder.ToggleStateHolder;
import app.ui.holder.VipPermissionHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.IconTextItem;

import viewholder.AdapterViewHolder;

/**
 * VIP permission list. Each IconTextItem row uses item_vip_permisson_ver and is paired with a
 * ToggleStateHolder as its per-item state.
 */
public class VipPermissonAdapter extends MyBaseAdapter<IconTextItem,ToggleStateHolder> {

    public VipPermissonAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {

        addViewType(IconTextItem.class, R.layout.item_vip_permisson_ver);
    }

    @Override
    protected AdapterViewHolder<IconTextItem, ToggleStateHolder> onCreateViewHolder(View convertView, Context context) {
        return new VipPermissionHolder(convertView,context);
    }
}
