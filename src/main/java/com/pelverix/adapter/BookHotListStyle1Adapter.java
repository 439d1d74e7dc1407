/*
 * Shows Book entries in item_book_hot_style_1_layout. It reuses BookListItemHolder, the same
 * holder BookListAdapter uses, with ToggleState as the state type.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.BookListItemHolder;
import app.ui.holder.ToggleState;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

public class BookHotListStyle1Adapter extends MyBaseAdapter<Book, ToggleState> {
    public BookHotListStyle1Adapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(Book.class, R.layout.item_book_hot_style_1_layout);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<Book, ToggleState> onCreateViewHolder(View inflate, Context context) {
        return new BookListItemHolder(inflate, context);
    }

}
