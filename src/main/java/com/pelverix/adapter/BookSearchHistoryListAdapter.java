/*
 * Lists search-history keywords. Each SearchKeyword row is registered to the
 * item_book_search_history layout, and each row view the base MyBaseAdapter supplies is wrapped in
 * a SearchHistoryHolder that binds it. The Void type argument means holders get no extra data, and
 * teardown has nothing to release.
 */
package com.pelverix.adapter;

import app.ui.holder.SearchHistoryHolder;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.SearchKeyword;

public class BookSearchHistoryListAdapter extends MyBaseAdapter<SearchKeyword, Void> {

    public BookSearchHistoryListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(SearchKeyword.class, R.layout.item_book_search_history);
    }

    @Override
    protected AdapterViewHolder<SearchKeyword, Void> onCreateViewHolder(View convertView, Context context) {
        return new SearchHistoryHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
