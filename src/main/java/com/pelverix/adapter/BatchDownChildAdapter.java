/*
 * Shows BookChapter items as item_batch_down_child rows through BatchDownloadChildHolder, with
 * BatchDownChildExtra as per-item state and a style chosen by the caller.
 */
package com.pelverix.adapter;

import app.ui.holder.BatchDownChildExtra;
import app.ui.holder.BatchDownloadChildHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BookChapter;

import viewholder.AdapterViewHolder;

public class BatchDownChildAdapter extends MyBaseAdapter<BookChapter, BatchDownChildExtra> {

    /**
     * Passed unchanged to each holder; the adapter itself never reads it.
     */
    private final int style;

    public BatchDownChildAdapter(Context context, int style) {
        super(context);
        this.style = style;
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {

        addViewType(BookChapter.class, R.layout.item_batch_down_child);
    }

    @Override
    protected AdapterViewHolder<BookChapter, BatchDownChildExtra> onCreateViewHolder(View convertView, Context context) {
        // The literal 0 goes to the holder's third argument, where BatchDownExpandAdapter passes 1
        // for its children.
        return new BatchDownloadChildHolder(convertView, context, 0, style);
    }
}
