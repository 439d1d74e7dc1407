/*
 * Shows SearchKeyword entries in item_book_search, each bound by a SearchTextHolder with no extra
 * state.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.SearchTextHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.SearchKeyword;

public class BookSearchAdapter extends MyBaseAdapter<SearchKeyword, Void> {
    public BookSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(SearchKeyword.class, R.layout.item_book_search);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<SearchKeyword, Void> onCreateViewHolder(View inflate, Context context) {
        return new SearchTextHolder(inflate, context);
    }

}
