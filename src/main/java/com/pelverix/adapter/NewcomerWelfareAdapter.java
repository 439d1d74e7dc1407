/*
 * Extends HotAdapter with two extra row kinds numbered right after the base view types: a welfare
 * item at a view type equal to the base count, and a "more" row at the base count plus one.
 * getViewTypeCount reports both extras, inflateItemView and createHolder map them to their layouts
 * and holders, and every other view type is passed to HotAdapter.
 */
package com.pelverix.adapter;

import app.ui.holder.BaseItemHolder;
import app.ui.holder.NewWelfareHolder;
import app.ui.holder.WelfareMoreHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.WelfareItem;
import com.pelverix.model.WelfareMoreInfo;

public class NewcomerWelfareAdapter extends HotAdapter {

    public NewcomerWelfareAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        // Adds the welfare and "more" types so the list reserves view pools for them.
        return super.getViewTypeCount() + 2;
    }

    /**
     * Lets callers compute the two extra ids; with a base count of 30, welfare rows use 30 and
     * "more" rows use 31.
     */
    public int getBaseViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    protected View inflateItemView(int viewType) {
        // The base count is read fresh here, so the extra ids move if HotAdapter's count changes.
        int viewTypeCount = super.getViewTypeCount();

        if (viewType == viewTypeCount) {
            // Inflated with no parent, so the layout's root layout parameters are not applied from
            // a container.
            return inflater.inflate(R.layout.item_newcomer_welfare_layout, null);
        }

        viewTypeCount++;

        if (viewType == viewTypeCount) {
            return inflater.inflate(R.layout.item_newcomer_welfare_more_layout, null);
        }


        return super.inflateItemView(viewType);
    }

    @Override
    public void removeAt(int pos) {
        // Removes from the shared item list directly, without calling the base removeAt.
        items.remove(pos);
    }

    @Override
    protected BaseItemHolder createHolder(int viewType, ListItemModel wrapper, int type) {
        int viewTypeCount = super.getViewTypeCount();

        if (viewType == viewTypeCount) {
            // The holder receives the wrapper and the third argument as its position before it is
            // returned, as the base holders do.
            BaseItemHolder<WelfareItem> baseItemHolder = new NewWelfareHolder();
            baseItemHolder.setWrapper(wrapper);
            baseItemHolder.setPosition(type);
            return baseItemHolder;
        }

        viewTypeCount++;

        if (viewType == viewTypeCount) {
            BaseItemHolder<WelfareMoreInfo> baseItemHolder = new WelfareMoreHolder();
            baseItemHolder.setWrapper(wrapper);
            baseItemHolder.setPosition(type);
            return baseItemHolder;
        }

        return super.createHolder(viewType, wrapper, type);
    }

}
