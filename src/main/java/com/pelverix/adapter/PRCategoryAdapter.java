/*
 * Adapter for HobbyCategory rows whose state type is Void, so rows carry no state. HobbyCategory
 * is tied to item_prc_classify_list, and every inflated view is bound through a
 * PersonalityClassifyHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.PersonalityClassifyHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.HobbyCategory;

import viewholder.AdapterViewHolder;

/**
 * 个性喜好分类(一级)
 */
public class PRCategoryAdapter extends MyBaseAdapter<HobbyCategory, Void> {
    public PRCategoryAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(HobbyCategory.class, R.layout.item_prc_classify_list);

    }

    @Override
    protected AdapterViewHolder<HobbyCategory, Void> onCreateViewHolder(View view, Context context) {
        return new PersonalityClassifyHolder(view,context);
    }

    /**
     * Left empty because no fields are held here.
     */
    @Override
    protected void onDestory() {

    }


}
