/*
 * Adapter for PayTypeItem rows whose per-row state is a ToggleStateHolder. It uses the single
 * item_pay_type_r1 layout and binds every row through PayTypeHolder2.
 */
package com.pelverix.adapter;

import app.ui.holder.PayTypeHolder2;
import app.ui.holder.ToggleStateHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.PayTypeItem;

import viewholder.AdapterViewHolder;

/**
 * R1支付方式
 */
public class R1PayTypeAdapter extends MyBaseAdapter<PayTypeItem, ToggleStateHolder> {
    public R1PayTypeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(PayTypeItem.class, R.layout.item_pay_type_r1);
    }

    @Override
    protected AdapterViewHolder<PayTypeItem, ToggleStateHolder> onCreateViewHolder(View view, Context context) {
        return new PayTypeHolder2(view, context);
    }

    /**
     * Left empty because this adapter keeps no fields.
     */
    @Override
    protected void onDestory() {

    }

}
