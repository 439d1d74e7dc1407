/*
 * Lists BookFeed items in item_book_feed_list rows through BookListHolder5, which receives the
 * caller's ItemActionListener. getSelectedCount then counts the rows whose BookListState is
 * expanded.
 */
package com.pelverix.adapter;

import app.ui.holder.BookListHolder5;
import app.ui.holder.BookListState;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BookFeed;

import java.util.ArrayList;

import viewholder.AdapterViewHolder;

public class BookFeedListAdapter extends MyBaseAdapter<BookFeed, BookListState> {

    /**
     * Passed to each holder at creation; the adapter itself does not call it.
     */
    BookListHolder5.ItemActionListener listener;

    public BookFeedListAdapter(Context context, BookListHolder5.ItemActionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {

        addViewType(BookFeed.class, R.layout.item_book_feed_list);
    }

    @Override
    protected AdapterViewHolder onCreateViewHolder(View convertView, Context context) {
        return new BookListHolder5(convertView, context, listener);
    }

    /**
     * Counts items whose state is non-null and expanded; a null item list gives 0, and items
     * without a state are skipped. For example, three items whose states are expanded, null and
     * collapsed give a result of 1.
     */
    public int getSelectedCount() {
        ArrayList<AdapterItem<BookFeed, BookListState>> dataList = getItems();
        if (dataList == null) {
            return 0;
        }
        int result = 0;

        for (AdapterItem<BookFeed, BookListState> bookAdapterItem : getItems()) {
            BookListState state = bookAdapterItem.getState();
            if (state != null && state.isExpanded()) {
                result++;
            }
        }

        return result;
    }

}
