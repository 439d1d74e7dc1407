/*
 * Shows BookSummary recommendations in a RecyclerView with the item_cartoon_recommend_recycler
 * layout. Every row is bound by a CartoonRecommendHolder.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.CartoonRecommendHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

public class CartoonRecommendAdapter extends NewRecyclerViewAdapter {

    public CartoonRecommendAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(BookSummary.class, R.layout.item_cartoon_recommend_recycler);
    }

    /**
     * Returns the concrete holder type, and createHolder delegates here. A subclass can override
     * this method to supply a different CartoonRecommendHolder without touching createHolder.
     */
    protected CartoonRecommendHolder createViewHolder(View itemView, Context context, int resId) {
        return new CartoonRecommendHolder(itemView, context);
    }

    @Override
    protected AdvBaseViewHolder createHolder(View itemView, Context context, int resId) {
        return createViewHolder(itemView, context, resId);
    }

    @Override
    protected void onDestroy() {

    }
}
