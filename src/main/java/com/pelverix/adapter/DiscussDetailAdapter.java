/*
 * Shows replies for three model types, DiscussReply, PostReply and
 * BookClubDiscuss.DiscussDetailType, all on one shared layout. Each CommentHolder it creates is
 * configured from two adapter flags at the moment of creation.
 */
package com.pelverix.adapter;

import app.ui.holder.CommentHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookClubDiscuss;
import com.pelverix.model.DiscussReply;
import com.pelverix.model.PostReply;
import com.pelverix.util.AppPreferences;

public class DiscussDetailAdapter extends NewBaseViewAdapter {

    /**
     * Set once in the constructor, and true only when getOpenDiskGuaHao() returns exactly 1. It is
     * copied into each new holder through setLinkEnabled.
     */
    private boolean guaHaoEnabled = false;
    private boolean simpleMode = false;

    public DiscussDetailAdapter(Context context) {
        super(context);
        guaHaoEnabled = AppPreferences.getUmengConfig().getOpenDiskGuaHao() == 1;
    }

    /**
     * Affects only holders created after this call, because createHolder copies the flag into each
     * holder as it is made. Call it before rows are first created for the change to reach every
     * row.
     */
    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    @Override
    protected void initViewTypes() {
        addViewType(DiscussReply.class, R.layout.item_book_club_replies_list);
        addViewType(PostReply.class, R.layout.item_book_club_replies_list);
        addViewType(BookClubDiscuss.DiscussDetailType.class, R.layout.item_book_club_replies_list);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {
        CommentHolder commentHolder = new CommentHolder(itemView, context);
        commentHolder.setLinkEnabled(this.guaHaoEnabled);
        commentHolder.setDarkTheme(this.simpleMode);
        return commentHolder;
    }

    @Override
    protected void onDestroy() {

    }

}
