/*
 * Lists book tags through MyBaseAdapter. BookTagListItem is the single registered type, laid out
 * with item_tag_list, and each row view is wrapped in a TagHolder. The Void type argument means
 * holders get no extra data.
 */
package com.pelverix.adapter;

import app.ui.holder.TagHolder;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BookTagListItem;

public class BookTagListAdapter extends MyBaseAdapter<BookTagListItem, Void> {

    public BookTagListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookTagListItem.class, R.layout.item_tag_list);
    }

    @Override
    protected AdapterViewHolder<BookTagListItem, Void> onCreateViewHolder(View convertView, Context context) {
        return new TagHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
