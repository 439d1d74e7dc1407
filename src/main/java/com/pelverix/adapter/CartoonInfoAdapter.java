/*
 * Lists a cartoon's BookChapter entries in item_cartoon_list_chapter_info rows, each bound by a
 * CartoonChapterInfoHolder that shares the Book given at construction.
 */
package com.pelverix.adapter;

import app.ui.holder.CartoonChapterInfoHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.core.BookChapter;
import com.pelverix.model.Book;

public class CartoonInfoAdapter extends NewBaseViewAdapter {

    final Book book;

    public CartoonInfoAdapter(Context context, Book book) {
        super(context);
        this.book = book;
    }

    @Override
    protected void registerViewTypes() {
        registerViewType(BookChapter.class, R.layout.item_cartoon_list_chapter_info);
    }

    @Override
    protected AdvBaseView createViewHolder(View itemView, Context context, int viewType, Object dataItem) {
        // Only one view type is registered, so viewType and dataItem are not needed to choose a
        // holder.
        return new CartoonChapterInfoHolder(itemView, context, book);
    }

    @Override
    protected void onDestroy() {

    }
}
