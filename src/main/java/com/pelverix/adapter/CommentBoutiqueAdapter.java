/*
 * Shows BookClubComment items with the item_book_comment_boutique_list layout. Every row view is
 * bound by a BookCommentBannerViewHolder, whatever resId or object is passed in, and destroy has
 * nothing to release.
 */
package com.pelverix.adapter;

import app.ui.holder.BookCommentBannerViewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookClubComment;

public class CommentBoutiqueAdapter extends NewBaseViewAdapter {

    public CommentBoutiqueAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(BookClubComment.class, R.layout.item_book_comment_boutique_list);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {
        return new BookCommentBannerViewHolder(itemView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
