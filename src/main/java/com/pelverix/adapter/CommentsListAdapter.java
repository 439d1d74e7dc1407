/*
 * Registers BookReview as the only row type, using the item_book_comments layout, and wraps each
 * row view in a BookCommentViewHolder. The Void type argument means holders get no extra data.
 */
package com.pelverix.adapter;

import app.ui.holder.BookCommentViewHolder;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.BookReview;

/**
 * 描述：书评adapter
 */
public class CommentsListAdapter extends MyBaseAdapter<BookReview, Void> {

    public CommentsListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookReview.class, R.layout.item_book_comments);
    }



    @Override
    protected AdapterViewHolder<BookReview, Void> onCreateViewHolder(View convertView, Context context) {
        return new BookCommentViewHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
