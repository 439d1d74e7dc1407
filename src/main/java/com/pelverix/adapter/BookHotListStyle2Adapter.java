/*
 * Shows Book entries with two row looks: position 0 uses item_book_hot_style_2_layout_1, and every
 * later position uses item_book_hot_style_2_layout_2. BookHotStyle2Holder binds both.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.BookHotStyle2Holder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

public class BookHotListStyle2Adapter extends MyBaseAdapter<Book, Void> {
    public BookHotListStyle2Adapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(Book.class, R.layout.item_book_hot_list);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<Book, Void> onCreateViewHolder(View inflate, Context context) {
        return new BookHotStyle2Holder(inflate, context);
    }

    @Override
    protected Integer getResourceIdByItemViewType(int ivt) {
        int itemViewType = getItemViewType(ivt);
        if (itemViewType == 0) return R.layout.item_book_hot_style_2_layout_1;
        if (itemViewType == 1) return R.layout.item_book_hot_style_2_layout_2;
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
