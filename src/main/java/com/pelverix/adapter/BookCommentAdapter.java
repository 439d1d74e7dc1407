/*
 * Drives an expandable comment list. Each group row uses the item_book_comment_group layout and is
 * bound by a BookCommentDateHolder. Each child row uses item_book_club_my_comment_list and is
 * bound by a BookCommentHolder. Neither holder carries an extra state object; both are typed Void.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.BookCommentDateHolder;
import app.ui.holder.BookCommentHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.BaseExpandAdapter;
import com.pelverix.R;
import com.pelverix.model.CommentGroup;
import com.pelverix.model.BookClubComment;

/**
 * 书籍评论
 */
public class BookCommentAdapter extends BaseExpandAdapter<CommentGroup, Void, BookClubComment, Void> {
    /**
     * Expandable list: groups are CommentGroup rows, children are BookClubComment rows.
     */
    public BookCommentAdapter(Context context) {
        super(context);
    }


    @Override
    protected void onInitGroupViewType() {
        // Only one group layout is registered, so all group rows share the same look.
        this.addGroupViewType(R.layout.item_book_comment_group);
    }

    @Override
    protected void onInitChildViewType() {
        // Only one child layout is registered, so every comment row is inflated from it.
        this.addChildViewType(R.layout.item_book_club_my_comment_list);
    }


    /**
     * The adapter holds no fields, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<CommentGroup, Void> onCreateGroupViewHolder(View inflate, Context context) {
        // A new date holder is created for each inflated group view, with no mode set.
        return new BookCommentDateHolder(inflate, context);
    }

    @Override
    protected AdapterViewHolder<BookClubComment, Void> onCreateChildViewHolder(View inflate, Context context) {
        return new BookCommentHolder(inflate, context);
    }

}
