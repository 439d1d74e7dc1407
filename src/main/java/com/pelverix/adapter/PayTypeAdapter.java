/*
 * Adapter for PayTypeItem rows whose per-row state is a ToggleStateHolder. item_pay_type is the
 * only layout, and every row is bound by PayTypeHolder, which is typed on both the item and that
 * toggle state.
 */
package com.pelverix.adapter;

import app.ui.holder.PayTypeHolder;
import app.ui.holder.ToggleStateHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.PayTypeItem;

import viewholder.AdapterViewHolder;

public class PayTypeAdapter extends MyBaseAdapter<PayTypeItem, ToggleStateHolder> {

    public PayTypeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(PayTypeItem.class, R.layout.item_pay_type);
    }

    @Override
    protected AdapterViewHolder<PayTypeItem,ToggleStateHolder> onCreateViewHolder(View view, Context context) {
        return new PayTypeHolder(view, context);
    }

    /**
     * Left empty because this adapter has no fields to release.
     */
    @Override
    protected void onDestory() {

    }
}
