/*
 * Recycler adapter that mixes BookRankItem rows, 1dp Divider rows and a LoadAllHint end marker,
 * each registered with its own layout. createViewHolder chooses the holder from the numeric view
 * type alone.
 */
package com.pelverix.adapter;

import app.ui.holder.BlankTextHolder;
import app.ui.holder.BookFriendRecommendHolder;
import app.ui.holder.DataEndHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.BookRankItem;
import com.pelverix.model.LoadAllHint;
import com.pelverix.model.Divider;

public class BookFriendRecommendListAdapter extends NewRecyclerViewAdapter {
    public BookFriendRecommendListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(BookRankItem.class, R.layout.item_book_friend_list_layout);
        registerLayout(Divider.class, R.layout.layout_1dp_divider);
        registerLayout(LoadAllHint.class, R.layout.layout_data_end);
    }

    @Override
    protected AdvBaseViewHolder createViewHolder(View view, Context context, int viewType) {
        // Type 1 gets a BlankTextHolder, type 2 a DataEndHolder, and any other type a
        // BookFriendRecommendHolder. These numbers must match the view types the base adapter
        // gives to the registered layouts.
        if (viewType == 1) {
            return new BlankTextHolder(view, context);
        }
        if (viewType == 2) {
            return new DataEndHolder(view, context);
        }
        return new BookFriendRecommendHolder(view, context);
    }

    @Override
    protected void onDestory() {

    }
}
