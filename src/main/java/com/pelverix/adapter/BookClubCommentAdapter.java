/*
 * Shows forum posts and comments in one list: ForumPost and Comment rows both use the
 * item_bcc_frag_list layout and a CommentHolder3.
 */
package com.pelverix.adapter;

import app.ui.holder.CommentHolder3;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.ForumPost;
import com.pelverix.model.Comment;

public class BookClubCommentAdapter extends NewBaseViewAdapter {
    public BookClubCommentAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(ForumPost.class, R.layout.item_bcc_frag_list);
        registerLayout(Comment.class, R.layout.item_bcc_frag_list);
    }

    @Override
    protected AdvBaseView createViewHolder(View view, Context context, int viewType, Object data) {
        return new CommentHolder3(view, context);
    }

    @Override
    protected void onDestory() {

    }
}
