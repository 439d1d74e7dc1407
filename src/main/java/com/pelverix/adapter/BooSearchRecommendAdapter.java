/*
 * Shows BookSummary entries in the item_book_search_recommend_grid layout, each row backed by a
 * RecommendGridViewHolder.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.RecommendGridViewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;

public class BooSearchRecommendAdapter extends NewBaseViewAdapter {
    public BooSearchRecommendAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(BookSummary.class, R.layout.item_book_search_recommend_grid);
    }

    @Override
    protected AdvBaseView createViewHolder(View view, Context context, int viewType, Object data) {
        return new RecommendGridViewHolder(view, context);
    }

    @Override
    protected void onDestory() {

    }
}
