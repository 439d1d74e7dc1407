/*
 * Fills a share panel with ShareItem entries, one item_share_panel row per item, each bound by a
 * ShareHolder with no per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.ShareHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.ShareItem;

import viewholder.AdapterViewHolder;

public class UmengShareAdapter extends MyBaseAdapter<ShareItem, Void> {
    public UmengShareAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(ShareItem.class,R.layout.item_share_panel);
    }

    @Override
    protected AdapterViewHolder<ShareItem, Void> onCreateViewHolder(View convertView, Context context) {
        // Every row uses this holder because ShareItem has the only registered layout.
        return new ShareHolder(convertView,context);
    }
}
