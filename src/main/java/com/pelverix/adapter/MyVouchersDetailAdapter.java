/*
 * Lists the records of one voucher, one CouponRecord per row, using item_my_vouchers_detail and
 * VoucherDetailHolder for every row.
 */
package com.pelverix.adapter;

import app.ui.holder.VoucherDetailHolder;

import viewholder.AdapterViewHolder;
import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.CouponRecord;

/**
 * 优惠券详情adapter
 */
public class MyVouchersDetailAdapter extends MyBaseAdapter<CouponRecord, Void> {

    public MyVouchersDetailAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(CouponRecord.class, R.layout.item_my_vouchers_detail);

    }

    /**
     * Nothing to release when the adapter is torn down.
     */
    @Override
    protected void onDestory() {

    }

    @Override
    protected AdapterViewHolder<CouponRecord, Void> onCreateViewHolder(View layoutView, Context layoutContext) {
        // The only registered view type, so every record row gets this holder.
        return new VoucherDetailHolder(layoutView,layoutContext);
    }
}
