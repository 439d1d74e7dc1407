/*
 * Lists BookSummary rows with the single item_book_list layout, each drawn by BookListHolder.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.BookListHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;

public class NewBookListAdapter extends NewBaseViewAdapter {

    public NewBookListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookSummary.class, R.layout.item_book_list);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View layoutView, Context layoutContext,int resId,Object data) {
        // The resId and data arguments are ignored because only one layout is registered.
        return new BookListHolder(layoutView,layoutContext);
    }

    /**
     * Nothing to release when the adapter is torn down.
     */
    @Override
    protected void onDestroy() {

    }
}
