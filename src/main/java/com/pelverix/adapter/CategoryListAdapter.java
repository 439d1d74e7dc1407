package com.pelverix.adapter;

import app.ui.holder.CategoryListHolder;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.CategoryCard;

/**
 * 描述：书籍分类列表adapter
 */
public class CategoryListAdapter extends MyBaseAdapter<CategoryCard, Object> {

    /**
     * Each CategoryCard row uses item_category_list and is bound by CategoryListHolder. The Object
     * type argument carries no extra holder data here.
     */
    public CategoryListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(CategoryCard.class, R.layout.item_category_list);
    }

    @Override
    protected AdapterViewHolder<CategoryCard, Object> onCreateViewHolder(View convertView, Context context) {
        return new CategoryListHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
