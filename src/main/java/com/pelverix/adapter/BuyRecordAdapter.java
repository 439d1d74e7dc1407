/*
 * Lists purchase records through MyBaseAdapter. BuyRecordItem is the single registered type with
 * the item_buy_record layout, and each row view is wrapped in a BuyRecordHolder; the Void type
 * argument means holders get no extra data.
 */
package com.pelverix.adapter;

import app.ui.holder.BuyRecordHolder;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BuyRecordItem;

public class BuyRecordAdapter extends MyBaseAdapter<BuyRecordItem, Void> {

    public BuyRecordAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BuyRecordItem.class, R.layout.item_buy_record);
    }

    @Override
    protected AdapterViewHolder<BuyRecordItem, Void> onCreateViewHolder(View convertView, Context context) {
        return new BuyRecordHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
