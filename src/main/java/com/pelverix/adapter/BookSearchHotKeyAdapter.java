/*
 * Feeds hot search keywords to a NewBaseViewAdapter. BookSearchHotKeyItem is the only registered
 * type and uses item_book_search_hot_key_layout. Every row view is bound by a HotKeyViewHolder,
 * whatever resId or object is passed in, and destroy has nothing to release.
 */
package com.pelverix.adapter;

import app.ui.holder.HotKeyViewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookSearchHotKeyItem;

public class BookSearchHotKeyAdapter extends NewBaseViewAdapter {

    public BookSearchHotKeyAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(BookSearchHotKeyItem.class, R.layout.item_book_search_hot_key_layout);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {
        return new HotKeyViewHolder(itemView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
