/*
 * Shows SearchKeyword entries with the item_book_search_new layout, bound by NewSearchHolder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.NewSearchHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.SearchKeyword;

public class BookSearchAdapterNew extends MyBaseAdapter<SearchKeyword, Void> {
    public BookSearchAdapterNew(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(SearchKeyword.class, R.layout.item_book_search_new);
    }

    /**
     * The adapter keeps no fields, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<SearchKeyword, Void> onCreateViewHolder(View inflate, Context context) {
        return new NewSearchHolder(inflate, context);
    }

}
