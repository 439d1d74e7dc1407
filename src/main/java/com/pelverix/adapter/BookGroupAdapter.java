/*
 * List adapter that shows BookGroup entries in the item_group_list layout and creates a
 * GroupListHolder, with no extra state, for each inflated view.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.GroupListHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BookGroup;

public class BookGroupAdapter extends MyBaseAdapter<BookGroup, Void> {
    public BookGroupAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        // This is the only registered type, so every row uses this layout.
        this.addViewType(BookGroup.class, R.layout.item_group_list);
    }

    /**
     * Holds nothing that needs releasing.
     */
    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<BookGroup, Void> onCreateViewHolder(View inflate, Context context) {
        return new GroupListHolder(inflate, context);
    }

}
