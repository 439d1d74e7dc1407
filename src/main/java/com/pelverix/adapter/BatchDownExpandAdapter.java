/*
 * Drives an expandable list whose groups are DownloadGroupInfo rows with FlagState and whose
 * children are BookChapter rows with BatchDownChildExtra. Group rows use item_batch_down_group and
 * BatchDownGroupHolder. Child rows reuse the item_batch_down_child layout and the
 * BatchDownloadChildHolder that BatchDownChildAdapter also uses.
 */
package com.pelverix.adapter;

import app.ui.holder.BatchDownChildExtra;
import app.ui.holder.BatchDownGroupHolder;
import app.ui.holder.BatchDownloadChildHolder;
import app.ui.holder.FlagState;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.BaseExpandAdapter;
import com.pelverix.R;
import com.pelverix.model.BookChapter;
import com.pelverix.model.DownloadGroupInfo;

import viewholder.AdapterViewHolder;

public class BatchDownExpandAdapter extends BaseExpandAdapter<DownloadGroupInfo, FlagState, BookChapter, BatchDownChildExtra> {

    /**
     * Handed to every group holder at creation; because a String is immutable, reassigning this
     * field later affects only holders created afterwards.
     */
    String groupTag;

    private final int childStyle;

    public BatchDownExpandAdapter(Context context, String groupTag, int childStyle) {
        super(context);
        this.groupTag = groupTag;
        this.childStyle = childStyle;
    }

    @Override
    protected void onInitGroupViewType() {
        addGroupViewType(R.layout.item_batch_down_group);
    }

    @Override
    protected void onInitChildViewType() {
        addChildViewType(R.layout.item_batch_down_child);
    }

    @Override
    protected AdapterViewHolder<DownloadGroupInfo, FlagState> onCreateGroupViewHolder(View convertView, Context context) {
        return new BatchDownGroupHolder(convertView, context, groupTag);
    }

    @Override
    protected AdapterViewHolder<BookChapter, BatchDownChildExtra> onCreateChildViewHolder(View convertView, Context context) {
        // Child holders get 1 as the third argument, unlike the 0 from BatchDownChildAdapter, plus
        // the childStyle fixed at construction.
        return new BatchDownloadChildHolder(convertView, context, 1, childStyle);
    }

    @Override
    protected void onDestory() {

    }
}
