/*
 * Lists GoldRankUser and BookReward entries together, both drawn with
 * item_special_book_granted_list3.
 */
package com.pelverix.adapter;

import app.ui.holder.SpecialAppreciateHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookReward;
import com.pelverix.model.GoldRankUser;

public class BookReadingRewardRecordAdapter extends NewBaseViewAdapter {
    public BookReadingRewardRecordAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(GoldRankUser.class,R.layout.item_special_book_granted_list3);
        registerLayout(BookReward.class,R.layout.item_special_book_granted_list3);
    }

    @Override
    protected AdvBaseView createViewHolder(View view, Context context, int viewType, Object data) {
        return new SpecialAppreciateHolder(view,context);
    }

    /**
     * Nothing is held, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }
}
