/*
 * Lists Book items as item_user_collect_list_layout rows, each bound by a BookListHolder4 with no
 * per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.BookListHolder4;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

import viewholder.AdapterViewHolder;

public class UserCollectListAdapter extends MyBaseAdapter<Book,Void> {


    public UserCollectListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(Book.class, R.layout.item_user_collect_list_layout);
    }

    @Override
    protected AdapterViewHolder<Book, Void> onCreateViewHolder(View convertView, Context context) {
        // A single holder type serves every row because Book has the only registered layout.
        return new BookListHolder4(convertView,context);
    }
}
