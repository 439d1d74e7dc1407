/*
 * Extends HotAdapter with one extra view type at index super.getViewTypeCount(). That type
 * inflates item_br_end_more_layout and is bound through a MoreTitleHolder. All other types are
 * passed to HotAdapter.
 */
package com.pelverix.adapter;

import app.ui.holder.BaseItemHolder;
import app.ui.holder.MoreTitleHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.model.HomeBlock;
import com.pelverix.model.ListItemModel;

public class BookRecommendationAdapter extends HotAdapter {

    public BookRecommendationAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    /**
     * Exposes the parent's count, which is also the index of the added type. For example, if
     * HotAdapter reports 5 types, the extra type is 5.
     */
    public int getBaseViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    protected View inflateItemView(int pos) {
        if (pos == super.getViewTypeCount()) {
            return inflater.inflate(R.layout.item_br_end_more_layout, null);
        }
        return super.inflateItemView(pos);
    }

    @Override
    protected BaseItemHolder createHolder(int viewType, ListItemModel wrapper, int pos) {
        if (viewType == super.getViewTypeCount()) {
            BaseItemHolder<HomeBlock> firstTitleHolder = new MoreTitleHolder();
            // Wrapper and position are set here because this holder is built outside
            // HotAdapter.createHolder.
            firstTitleHolder.setWrapper(wrapper);
            firstTitleHolder.setPosition(pos);
            return firstTitleHolder;
        }
        return super.createHolder(viewType, wrapper, pos);
    }
}
