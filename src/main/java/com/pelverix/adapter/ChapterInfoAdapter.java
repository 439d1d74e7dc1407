/*
 * Lists BookChapter entries on MyBaseAdapter, binding each row with a ChapterInfoHolder that
 * shares one Book. The current theme is applied to a row view only when that view is first
 * created, not when it is recycled.
 */
package com.pelverix.adapter;

import app.ui.holder.ChapterInfoHolder;
import holder.ItemState;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.core.BookChapter;
import com.pelverix.model.Book;

import viewholder.AdapterViewHolder;
import com.pelverix.core.ThemeManager;

public class ChapterInfoAdapter extends MyBaseAdapter<BookChapter, ItemState> {

    private Book book;

    public ChapterInfoAdapter(Context context, Book book) {
        super(context);
        this.book = book;
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookChapter.class, R.layout.item_chapter_info);
    }

    @Override
    protected AdapterViewHolder<BookChapter, ItemState> onCreateViewHolder(View contentView, Context context) {
        return new ChapterInfoHolder(contentView, context, book);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        // This is checked before calling super, because super.getView may inflate a view and hide
        // whether this row is new.
        boolean isInitConvertView = contentView == null;
        View currentView = super.getView(position, contentView, viewGroup);
        // Recycled views already had the theme applied when they were created, so only fresh views
        // are themed here.
        if (isInitConvertView) {
            ThemeManager.getInstance().applyTheme(currentView);
        }
        return currentView;
    }

    @Override
    protected void onDestory() {

    }
}
