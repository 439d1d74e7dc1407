/*
 * Uses the same BookGroup data as BookGroupAdapter, but with the item_choice_book_group layout and
 * ChoiceBookGroupHolder. Its state type is ToggleStateHolder rather than Void.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.ChoiceBookGroupHolder;
import app.ui.holder.ToggleStateHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BookGroup;

public class BookGroupChoiceAdapter extends MyBaseAdapter<BookGroup, ToggleStateHolder> {
    public BookGroupChoiceAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(BookGroup.class, R.layout.item_choice_book_group);
    }

    /**
     * The adapter has no fields, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<BookGroup, ToggleStateHolder> onCreateViewHolder(View inflate, Context context) {
        return new ChoiceBookGroupHolder(inflate, context);
    }

}
