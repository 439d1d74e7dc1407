/*
 * Shows one voucher record: the coupon amount, the date it was added and its source. Initial
 * binding and refresh both go through bindVoucher.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.CouponRecord;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;
import commonutil.DateUtil2;

public class VoucherDetailHolder extends AdapterViewHolder<CouponRecord,Void>
{

    TextView goldNumberView;

    TextView fromView;

    TextView dateView;



    public VoucherDetailHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        goldNumberView=find(R.id.item_vouchers_detail_gold_number);
        fromView=find(R.id.item_vouchers_detail_from);
        dateView=find(R.id.item_vouchers_detail_date);
    }

    @Override
    protected void onBindItem() {
        bindVoucher();
    }

    @Override
    protected void onRefreshView()
    {
        bindVoucher();
    }

    @Override
    protected void onRecycleItem()
    {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {
        this.goldNumberView=null;
    }

    private void bindVoucher()
    {
        // A missing item or record returns early and leaves the previous row's text in place.
        if(getItem()==null || getItem().getData()==null) return;
        CouponRecord couponRecord=getItem().getData();
        if(couponRecord==null) return;
        // getCoupon is formatted with %d, so it must return an integral type. The add time goes
        // through DateUtil2.formatDate with its default pattern.
        goldNumberView.setText(String.format("%d代金券",couponRecord.getCoupon()));
        dateView.setText(String.format("获得时间:%s",DateUtil2.formatDate(couponRecord.getAddTime())));
        fromView.setText(String.format("来自:%s",couponRecord.getSource()));
    }


}
