/*
 * Shows Category entries with the item_fg_book_lib_classify_grid layout. Every row view is wrapped
 * in a BookLibClassifyHolder, whatever resId or object is passed in, and destroy has nothing to
 * release.
 */
package com.pelverix.adapter;

import app.ui.holder.BookLibClassifyHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.Category;

public class CategoryNewGridAdapter extends NewBaseViewAdapter {
    public CategoryNewGridAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(Category.class, R.layout.item_fg_book_lib_classify_grid);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {
        return new BookLibClassifyHolder(itemView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
