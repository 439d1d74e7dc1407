/*
 * Shows BookSummary items in item_book_hot_style_2_layout_2 rows through BookHotSummaryHolder, the
 * same layout VIPCardStyle1ListAdapter uses for Book items.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.BookHotSummaryHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;

import viewholder.AdapterViewHolder;

public class VIPZoneCard2Adapter extends MyBaseAdapter<BookSummary,Void> {

    public VIPZoneCard2Adapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(BookSummary.class,R.layout.item_book_hot_style_2_layout_2);
    }

    @Override
    protected AdapterViewHolder<BookSummary, Void> onCreateViewHolder(View convertView, Context context) {
        // Every row gets this holder because BookSummary has the only registered layout.
        return new BookHotSummaryHolder(convertView,context);
    }
}
