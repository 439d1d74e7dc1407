/*
 * Lists IMUser entries in item_my_book_friends_recycler rows, creating a BookFriendsHolder for
 * each one with the style given at construction.
 */
package com.pelverix.adapter;

import app.ui.holder.BookFriendsHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.im.domain.IMUser;

public class MyBookFriendsAdapter extends NewBaseViewAdapter {

    /**
     * Handed unchanged to every holder created below.
     */
    private final int style;

    public MyBookFriendsAdapter(Context context, int style) {
        super(context);
        this.style = style;
    }

    @Override
    protected void onInitViewType() {
        addViewType(IMUser.class, R.layout.item_my_book_friends_recycler);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View itemView, Context context, int viewType, Object item) {
        // viewType and item are ignored because only one layout is registered.
        return new BookFriendsHolder(itemView, context, this.style);
    }

    @Override
    protected void onDestroy() {

    }

}
