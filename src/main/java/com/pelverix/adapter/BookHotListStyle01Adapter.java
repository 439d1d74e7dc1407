/*
 * Shows Book entries in the item_book_hot_style_01_layout layout through BookHotStyle01Holder,
 * with no extra holder state.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.BookHotStyle01Holder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

public class BookHotListStyle01Adapter extends MyBaseAdapter<Book, Void> {
    public BookHotListStyle01Adapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(Book.class, R.layout.item_book_hot_style_01_layout);
    }

    /**
     * Nothing is held, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<Book, Void> onCreateViewHolder(View inflate, Context context) {
        return new BookHotStyle01Holder(inflate, context);
    }

}
