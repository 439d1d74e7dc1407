/*
 * Shows CategoryCountItem entries as item_user_cloud_bf_category_list rows, each bound by a
 * BookCategoryHolder with no per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.BookCategoryHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.CategoryCountItem;

import viewholder.AdapterViewHolder;

public class UserCloudBookShelfCategoryAdapter extends MyBaseAdapter<CategoryCountItem,Void> {

    public UserCloudBookShelfCategoryAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(CategoryCountItem.class, R.layout.item_user_cloud_bf_category_list);
    }

    @Override
    protected AdapterViewHolder<CategoryCountItem, Void> onCreateViewHolder(View convertView, Context context) {
        // Every row gets this holder, matching the single layout registered for CategoryCountItem.
        return new BookCategoryHolder(convertView,context);
    }
}
