/*
 * Shows one voucher with its expiry date and amount, and marks it as used, expired or available.
 * bindVoucher derives availability from the status code. applyStateColor then paints the amount,
 * its description, the date and the arrow either in blue with one background or in grey with
 * another. Binding and refresh share bindVoucher.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.model.CouponValidity;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;
import commonutil.DateUtil2;

public class VoucherHolder extends AdapterViewHolder<CouponValidity,Void>
{
    TextView dateView;

    TextView numberView;

    TextView numberDescView;

    ImageView statusView;

    ImageView arrowView;

    LinearLayout numberLayout;

    public VoucherHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        dateView=find(R.id.item_vouchers_date);
        numberView=find(R.id.item_vouchers_number);
        numberDescView=find(R.id.item_vouchers_number_desc);
        statusView=find(R.id.item_vouchers_status);
        arrowView=find(R.id.item_vouchers_right_iv);
        numberLayout=find(R.id.item_vouchers_number_layout);
    }

    @Override
    protected void onBindItem() {
        bindVoucher();
    }

    @Override
    protected void onRefreshView() {
        bindVoucher();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {
        this.dateView=null;
    }

    private void bindVoucher()
    {
        // A null voucher returns before any view is touched, so the row keeps its previous
        // binding.
        CouponValidity voucher= getItem().getData();
        if(voucher==null) return;

        boolean isAvailable=true;

        // The end date is formatted as year, month and day joined by dots.
        dateView.setText(String.format("有效期至:%s", DateUtil2.formatDate(voucher.getEndDate(),"yyyy.MM.dd")));
        int couponNumber=voucher.getCoupon();
        numberView.setText(String.format("%d",couponNumber));
        // Status 0 shows the used stamp and 2 shows the expired stamp. Every other value counts as
        // available and hides the stamp, so 1 and 3, for example, both land in the last branch.
        if (voucher.getStatus() == 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setImageResource(R.drawable.icon_vouchers_used);
            isAvailable=false;
        }else if (voucher.getStatus()==2) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setImageResource(R.drawable.icon_vouchers_overd);
            isAvailable=false;
        } else {
            statusView.setVisibility(View.GONE);
        }

        applyStateColor(isAvailable);

    }

    /**
     * Both branches set the same five views, so colours and background from a recycled row are
     * always overwritten after a successful bind.
     */
    private void applyStateColor(boolean isAvailble)
    {
        if(isAvailble)
        {
            int availableColor=getMyContext().getResources().getColor(R.color.col_529bff);
            this.numberView.setTextColor(availableColor);
            this.numberDescView.setTextColor(availableColor);
            this.dateView.setTextColor(availableColor);
            this.arrowView.setColorFilter(availableColor);
            this.numberLayout.setBackgroundResource(R.drawable.icon_my_vouchers_bg_n);
        }else
        {
            int unAvailableColor=Color.parseColor("#d4d4d4");
            this.numberView.setTextColor(unAvailableColor);
            this.numberDescView.setTextColor(unAvailableColor);
            this.dateView.setTextColor(unAvailableColor);
            this.arrowView.setColorFilter(unAvailableColor);
            this.numberLayout.setBackgroundResource(R.drawable.icon_my_vouchers_bg_u);
        }
    }


}
