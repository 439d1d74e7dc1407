/*
 * Renders one row of a batch-purchase list: a label, an optional coupon line and a border that
 * shows whether the row is selected. The coupon's wording and highlighting depend on the item's
 * count. onBindItem and onRefreshView both go through bindCoupon, so a refresh redraws the text,
 * the coupon and the border together. The selection comes from the ToggleStateHolder paired with
 * each BatchBuyItem.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.BatchBuyItem;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;
import commonutil.StringUtil;

public class BatchBuyHolder extends AdapterViewHolder<BatchBuyItem, ToggleStateHolder> {

    TextView buyText;
    TextView couponView;
    View bottomLayout;
    View contentLayout;

    public BatchBuyHolder(View parentView, Context context) {
        super(parentView, context);
    }

    @Override
    protected void onInitViews(View parentView) {
        buyText=(TextView) find(R.id.item_batch_buy_tv);
        contentLayout=find(R.id.item_batch_buy_content_layout);
        couponView=(TextView) find(R.id.item_batch_buy_coupon_tv);
        bottomLayout=find(R.id.item_batch_buy_bottom_layout);
    }

    @Override
    protected void onBindItem() {
        bindCoupon();
        bindImageRes();
    }

    private void bindImageRes() {
        getItem().getData().getImgResourceId();
    }

    private void bindCoupon() {
        BatchBuyItem data=getItem().getData();
        buyText.setText(data.getText());
        String couponText=data.getCouponText();

        if(StringUtil.isNotEmpty(couponText)){
            couponView.setVisibility(View.VISIBLE);
            // Branch order matters because the ranges overlap. 40 is tested before both the
            // ">=100" and ">10" cases, so 40 gets plain text. 100 and above get highlighted text,
            // and 11–99 other than 40 get plain text. Counts 1–10 and negatives other than -1
            // reach the last else and hide the coupon: a count of 5 hides it even when couponText
            // is non-empty.
            if (data.getCount() == 40) {

                couponView.setText("省 "+couponText+" 金币");

            } else if (data.getCount() >= 100) {

                SpannableString spannableString = new SpannableString("省 "+couponText+" 金币");
                // "省 " is two characters, so the coupon amount starts at index 2; for couponText
                // "120" the span covers indices 2 to 5.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff981d")),2,2+couponText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                couponView.setText(spannableString);

            } else if (data.getCount() == 0) {

                SpannableString spannableString = new SpannableString("最高省 "+couponText+" 金币");
                // The prefix "最高省 " is four characters, so the highlight starts at index 4; for
                // couponText "50" it covers indices 4 to 6.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff981d")),4,4+couponText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                couponView.setText(spannableString);

            } else if (data.getCount() > 10) {
                couponView.setText("省 "+couponText+" 金币");

            }else if(data.getCount()==-1){

                SpannableString spannableString = new SpannableString("开通VIP可免费读本书");
                // The span end of 11 equals the length of the fixed message, so the whole text is
                // highlighted.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff981d")),0,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                couponView.setText(spannableString);

            } else {
                couponView.setText("");
                couponView.setVisibility(View.GONE);
            }
        }else{
            couponView.setText("");
            couponView.setVisibility(View.GONE);
        }

        // This must come after the coupon branches, because the bottom area copies the coupon's
        // final visibility and disappears whenever the coupon is hidden.
        bottomLayout.setVisibility(couponView.getVisibility());

        try {
            ToggleStateHolder bookGroupState=getItem().getState();
            // A null state counts as not selected and gets the plain border.
            boolean isSelected= (bookGroupState!=null)&&bookGroupState.getEnabled();
            contentLayout.setBackgroundResource(isSelected?R.drawable.sh_layout_batch_buy_border_only_selected:R.drawable.sh_layout_batch_buy_border_only);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRefreshView() {
        bindCoupon();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onRecycleItem() {

    }
}
