/*
 * List adapter for Book rows in item_book_list, bound by BookListItemHolder. An optional
 * ItemCallback is held weakly and given to each new holder if it still exists. The showCover flag
 * is also copied into each holder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import viewholder.ItemCallback;
import app.ui.holder.BookListItemHolder;
import app.ui.holder.ToggleState;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

import java.lang.ref.WeakReference;

public class BookListAdapter extends MyBaseAdapter<Book, ToggleState> {
    /**
     * Held weakly so the adapter does not keep the callback's owner alive. It stays null when the
     * one-argument constructor is used.
     */
    private WeakReference<ItemCallback> itemCallbackRef;
    private boolean showCover=true;

    public BookListAdapter(Context context) {
        super(context);
    }

    public BookListAdapter(Context context, ItemCallback itemCallback) {
        super(context);
        this.itemCallbackRef = new WeakReference<>(itemCallback);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(Book.class, R.layout.item_book_list);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<Book, ToggleState> onCreateViewHolder(View inflate, Context context) {
        BookListItemHolder bookListItemHolder=new BookListItemHolder(inflate, context);
        // Checks both the reference and its target, because the callback may already have been
        // collected.
        if (itemCallbackRef != null && itemCallbackRef.get() != null) {
            bookListItemHolder.setItemCallback(itemCallbackRef.get());
        }
        bookListItemHolder.setShowCategory(showCover);
        return bookListItemHolder;
    }

    /**
     * Affects only holders created after this call; existing holders keep the value they were
     * given.
     */
    public void setShowCover(boolean showCover){
        this.showCover=showCover;
    }
}
