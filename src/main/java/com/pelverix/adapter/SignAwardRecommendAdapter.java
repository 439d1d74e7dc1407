/*
 * Shows BookSummary recommendations in item_sign_award_recommend_recycler rows. createViewHolder
 * forwards to the protected createRecommendHolder, and each SignAwardRecommendHolder it builds
 * receives the mode given at construction.
 */
package com.pelverix.adapter;

import app.ui.holder.SignAwardRecommendHolder;
import app.bookmodel.BookSummary;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

public class SignAwardRecommendAdapter extends NewRecyclerViewAdapter {

    /**
     * Passed unchanged to each holder when it is created.
     */
    private int mode=0;

    @Override
    protected AdvBaseViewHolder createViewHolder(View itemView, Context context, int viewType) {
        return createRecommendHolder(itemView,context,viewType);
    }

    public SignAwardRecommendAdapter(Context context, int mode) {
        super(context);
        this.mode=mode;
    }

    @Override
    protected void registerViewTypes() {
        registerViewType(BookSummary.class,R.layout.item_sign_award_recommend_recycler);
    }

    /**
     * viewType goes unused because only one layout is registered.
     */
    protected SignAwardRecommendHolder createRecommendHolder(View itemView, Context context, int viewType){
        return new SignAwardRecommendHolder(itemView, context,mode);
    }

    @Override
    protected void onDestroy() {

    }
}
