/*
 * Lays out BookSummary items in item_book_search_recommend_grid2 cells, each bound by a
 * RecommendGridReceiveViewHolder that receives the column count.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.RecommendGridReceiveViewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;

public class SearchRecommendGridAdapter extends NewBaseViewAdapter {

    /**
     * Set only by the constructor and passed as is to each holder.
     */
    private int columns;

    public SearchRecommendGridAdapter(Context context, int columns) {
        super(context);
        this.columns = columns;
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookSummary.class, R.layout.item_book_search_recommend_grid2);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View itemView, Context context, int viewType, Object item) {
        // viewType and item are ignored because BookSummary has the only registered layout.
        return new RecommendGridReceiveViewHolder(itemView, context,columns);
    }

    @Override
    protected void onDestroy() {

    }

}
