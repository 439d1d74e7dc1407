/*
 * Shows AwardGift entries in item_award_record_layout, each bound by an AwardGiftHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.AwardGiftHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.AwardGift;

public class BookReadingRewardGiftAdapter extends NewBaseViewAdapter {
    public BookReadingRewardGiftAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(AwardGift.class,R.layout.item_award_record_layout);
    }

    @Override
    protected AdvBaseView createViewHolder(View view, Context context, int viewType, Object data) {
        return new AwardGiftHolder(view,context);
    }

    /**
     * The adapter keeps no fields of its own, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }

}
