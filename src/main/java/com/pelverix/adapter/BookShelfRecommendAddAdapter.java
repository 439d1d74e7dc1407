/*
 * Lists recommended books in a NewBaseViewAdapter. Book is the only registered type and uses
 * item_bfr_add_layout, and every row view is wrapped in a BookRecommendHolder that binds it;
 * destroy has nothing to release.
 */
package com.pelverix.adapter;

import app.ui.holder.BookRecommendHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.Book;

public class BookShelfRecommendAddAdapter extends NewBaseViewAdapter {

    public BookShelfRecommendAddAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(Book.class, R.layout.item_bfr_add_layout);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {
        return new BookRecommendHolder(itemView,context);
    }

    @Override
    protected void onDestroy() {

    }

}
