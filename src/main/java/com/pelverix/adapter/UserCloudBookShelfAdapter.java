/*
 * Shows ReadingProgress records as item_user_cloud_bf_list rows, each bound by a CloudBookHolder
 * with no per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.CloudBookHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.ReadingProgress;

import viewholder.AdapterViewHolder;

public class UserCloudBookShelfAdapter extends MyBaseAdapter<ReadingProgress,Void> {

    public UserCloudBookShelfAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(ReadingProgress.class, R.layout.item_user_cloud_bf_list);
    }

    @Override
    protected AdapterViewHolder<ReadingProgress, Void> onCreateViewHolder(View convertView, Context context) {
        // One holder type serves every row, matching the single layout registered for
        // ReadingProgress.
        return new CloudBookHolder(convertView,context);
    }
}
