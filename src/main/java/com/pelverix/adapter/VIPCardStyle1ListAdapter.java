/*
 * Shows Book items in item_book_hot_style_2_layout_2 rows through BookHotHolder;
 * VIPZoneCard2Adapter uses the same layout for BookSummary items.
 */
package com.pelverix.adapter;

import app.ui.holder.BookHotHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

import viewholder.AdapterViewHolder;

public class VIPCardStyle1ListAdapter extends MyBaseAdapter<Book,Void> {

    public VIPCardStyle1ListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(Book.class,R.layout.item_book_hot_style_2_layout_2);
    }

    @Override
    protected AdapterViewHolder<Book, Void> onCreateViewHolder(View convertView, Context context) {
        // One holder type serves all rows, matching the single registered layout.
        return new BookHotHolder(convertView,context);
    }
}
