/*
 * Lists the user's vouchers, one CouponValidity per row, using item_my_vouchers and VoucherHolder
 * for every row.
 */
package com.pelverix.adapter;

import app.ui.holder.VoucherHolder;

import viewholder.AdapterViewHolder;
import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.CouponValidity;

/**
 * 我的优惠券adapter
 */
public class MyVouchersAdapter extends MyBaseAdapter<CouponValidity,Void> {

    public MyVouchersAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(CouponValidity.class, R.layout.item_my_vouchers);
    }

    @Override
    protected AdapterViewHolder<CouponValidity, Void> onCreateViewHolder(View layoutView, Context layoutContext) {
        // A single view type is registered, so each voucher row gets this holder.
        return new VoucherHolder(layoutView,layoutContext);
    }

    /**
     * Nothing to release when the adapter is torn down.
     */
    @Override
    protected void onDestory() {

    }
}
