/*
 * Shows HobbyCategory entries in the item_fg_book_library_classify_list layout, each bound by a
 * CategoryBlockHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.CategoryBlockHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.HobbyCategory;

public class BookLibCategoryAdapter extends NewBaseViewAdapter {
    public BookLibCategoryAdapter(Context context) {
        super(context);
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(HobbyCategory.class, R.layout.item_fg_book_library_classify_list);
    }

    @Override
    protected AdvBaseView createViewHolder(View view, Context context, int viewType, Object data) {
        return  new CategoryBlockHolder(view, context);
    }

    /**
     * Holds nothing, so there is nothing to release.
     */
    @Override
    protected void onDestory() {

    }
}
