/*
 * Shows Book rows with the item_pr_list layout and no per-row state (Void). Every inflated view is
 * bound by BookListHolder2.
 */
package com.pelverix.adapter;

import app.ui.holder.BookListHolder2;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

import viewholder.AdapterViewHolder;

public class PRListAdapter extends MyBaseAdapter<Book, Void> {
    public PRListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(Book.class, R.layout.item_pr_list);
    }

    @Override
    protected AdapterViewHolder<Book, Void> onCreateViewHolder(View view, Context context) {
        return new BookListHolder2(view, context);
    }

    /**
     * Left empty because there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }

}
