/*
 * Adapter for Category tags in which each row also carries a PersonalityTagState. onInitViewType
 * ties Category to item_pr_custom_grid, and onCreateViewHolder hands every inflated view to a
 * PersonalityTagHolder, which is typed on both the item and its state.
 */
package com.pelverix.adapter;

import app.ui.holder.PersonalityTagHolder;
import app.ui.holder.PersonalityTagState;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Category;

import viewholder.AdapterViewHolder;

/**
 * 个性喜好分类(二级)adapter
 */
public class PRCTagAdapter extends MyBaseAdapter<Category, PersonalityTagState> {
    public PRCTagAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(Category.class, R.layout.item_pr_custom_grid);
    }

    @Override
    protected AdapterViewHolder<Category, PersonalityTagState> onCreateViewHolder(View view, Context context) {
        return new PersonalityTagHolder(view,context);
    }

    /**
     * Left empty because this adapter keeps no fields to release.
     */
    @Override
    protected void onDestory() {

    }


}
