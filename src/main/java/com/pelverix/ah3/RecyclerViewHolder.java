/*
 * An ItemViewHolderV3 whose getItem is typed to data T and state S.
 */
package com.pelverix.ah3;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;

/**
 * 数据类型为T、状态类型为S的ItemViewHolderV3
 */
public abstract class RecyclerViewHolder<T, S> extends ItemViewHolderV3 {

    public RecyclerViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public AdapterItem<T, S> getItem() {
        // The cast is unchecked, so a holder bound to an item of other types fails only where T or
        // S values are used.
        return super.getItem();
    }
}
