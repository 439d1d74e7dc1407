/*
 * Lists CategoryGroup entries in item_fg_book_library_big_classify_list rows, each bound by a
 * SelectableTitleHolder and paired with a ToggleStateHolder as its per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.SelectableTitleHolder;
import app.ui.holder.ToggleStateHolder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.CategoryGroup;

import viewholder.AdapterViewHolder;

public class BigClassifyListAdapter extends MyBaseAdapter<CategoryGroup,ToggleStateHolder> {

    /**
     * Accepts an Activity, which is passed on as the Context the base adapter needs.
     */
    public BigClassifyListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(CategoryGroup.class,R.layout.item_fg_book_library_big_classify_list);
    }

    @Override
    protected AdapterViewHolder<CategoryGroup, ToggleStateHolder> onCreateViewHolder(View convertView, Context context) {
        // The same holder type serves every row, matching the single layout registered above.
        return new SelectableTitleHolder(convertView,context);
    }
}
