/*
 * Lists MenuItem rows through MyBaseAdapter using the item_common_row layout. Each row view is
 * wrapped in a UserCenterRowHolder, and the Void type argument means holders get no extra data.
 */
package com.pelverix.adapter;

import app.ui.holder.UserCenterRowHolder;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.MenuItem;

public class CommonRowItemAdapter extends MyBaseAdapter<MenuItem, Void> {

    public CommonRowItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(MenuItem.class, R.layout.item_common_row);
    }

    @Override
    protected AdapterViewHolder<MenuItem, Void> onCreateViewHolder(View convertView, Context context) {
        return new UserCenterRowHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
