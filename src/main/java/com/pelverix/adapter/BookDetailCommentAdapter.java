/*
 * Lists Comment entries in the item_book_detail_comment_list layout, each bound by a
 * CommentHolder3.
 */
package com.pelverix.adapter;

import app.ui.holder.CommentHolder3;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.Comment;

public class BookDetailCommentAdapter extends NewBaseViewAdapter {
    public BookDetailCommentAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(Comment.class, R.layout.item_book_detail_comment_list);
    }

    @Override
    protected AdvBaseView createViewHolder(View view, Context context, int viewType, Object data) {
        CommentHolder3 commentHolder3=new CommentHolder3(view, context);
        // Holders start expanded here. BookClubCommentAdapter uses the same holder class but never
        // calls setExpanded.
        commentHolder3.setExpanded(true);
        return commentHolder3;
    }

    @Override
    protected void onDestory() {

    }
}
