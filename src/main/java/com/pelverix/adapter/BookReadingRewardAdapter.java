/*
 * Recycler adapter that shows CoinAward entries in item_br_award_layout, each through an
 * AwardItemHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.AwardItemHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.CoinAward;

public class BookReadingRewardAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {
    public BookReadingRewardAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(CoinAward.class, R.layout.item_br_award_layout);
    }

    @Override
    protected AdvBaseViewHolder createViewHolder(View view, Context context, int viewType) {
        return new AwardItemHolder(view, context);
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }
}
