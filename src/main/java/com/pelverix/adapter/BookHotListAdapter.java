/*
 * Shows BookSummary items in item_book_hot_list rows, each bound by a BookRowHolder that receives
 * the column count given at construction.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.BookRowHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;

import viewholder.AdapterViewHolder;

public class BookHotListAdapter extends MyBaseAdapter<BookSummary,Void> {

    /**
     * The initializer 3 is always replaced by the constructor argument, so it never reaches a
     * holder.
     */
    private int columns = 3;

    public BookHotListAdapter(Context context,int columns) {
        super(context);
        this.columns = columns;
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(BookSummary.class,R.layout.item_book_hot_list);
    }

    @Override
    protected AdapterViewHolder<BookSummary, Void> onCreateViewHolder(View convertView, Context context) {
        return new BookRowHolder(convertView,context,columns);
    }



}
