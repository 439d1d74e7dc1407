/*
 * Binds one gold-coin package tile in a recharge screen from a RechargeItem. refreshPrice reads
 * the stored discount info and, when it is valid, applies it to both the price and the coin count.
 * Coins the discount takes off are shown as gift vouchers on top of the item's own coupon. It also
 * sets the selection border and the discount tag. The first bind and later refreshes both call
 * refreshPrice.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.util.AppPreferences;
import com.yc.mxxs.R;

import recharge.Discount;
import recharge.RechargeItem;

public class RechargeGoldHolder extends ItemViewHolderV3 {

    TextView goldNumber;

    TextView goldPrice;

    TextView goldDesc;

    View contentLayout;

    TextView oldPrice;

    TextView rightTag;

    TextView giftText;

    View giftLayout;


    public RechargeGoldHolder(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void initView(View convertView) {
        this.goldNumber = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_gold_numer);
        this.goldPrice = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_gold_price);
        this.goldDesc = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_gold_desc);
        this.contentLayout = findView(R.id.item_recharge_content_layout);
        this.rightTag = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_right_tv);
        this.oldPrice = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_gold_price_old);
        this.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中划线 并加入抗锯齿
        this.giftText = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_zeng_song);
        this.giftLayout = findView(R.id.tmp_act_goldcoin_rechrage_zeng_song_layout);
    }

    @Override
    protected void bindItem() {
        refreshPrice();
    }

    private String formatPrice(RechargeItem ritem, float rd) {
        return ritem.getShowPriceText(rd);
    }

    protected void refreshPrice() {
        Discount discount = AppPreferences.getRdInfo();
        int rd = 0;
        // The discount stays 0 unless its info exists and is valid, so the tag and the price
        // always use the same discount value.
        if (discount != null && discount.isValid()) {
            rd = discount.getDiscount();
        }
        RechargeItem curr_ritem = (RechargeItem) getItem().getData();
        String price = formatPrice(curr_ritem, rd);
        SpannableString ss = new SpannableString(price);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.goldPrice.setText(ss);
        String oldPrice = formatPrice(curr_ritem, 0);
        this.oldPrice.setText(oldPrice + "元");

        // The struck-through original price is hidden when it matches the current price, ignoring
        // case.
        this.oldPrice.setVisibility(price.equalsIgnoreCase(oldPrice) ? View.GONE : View.VISIBLE);

        int coin = curr_ritem.getCoin();
        int discountCoin = 0;
        if (rd > 0) {
            // The discount is read as tenths of the full price. For example, rd 8 and 1000 coins
            // give f = 0.2 × 1000 = 200, so 800 coins are shown and 200 move into the gift count.
            float f = ((10 - rd) / (float) 10) * coin;
            // Flooring keeps the gift whole. With rd 7 and 333 coins, f is 99.9, so the gift is 99
            // and 234 coins are shown.
            discountCoin = (int) Math.floor(f);
            coin = coin - discountCoin;
        }
        String str_coin = coin + "金币";
        this.goldNumber.setText(str_coin);
        this.goldNumber.setTextColor(Color.parseColor("#353c46"));
        String descText = "";
        // The gift count is the coins moved out by the discount plus the item's coupon. If that
        // total is not positive, the description stays empty and the gift layout is hidden.
        int giftNum = discountCoin + curr_ritem.getCoupon();
        if (giftNum > 0) {
            descText = "+" + giftNum + "代金券";
        }

        this.goldDesc.setText(descText);
        // Integer division by 100 drops any remainder. For example, 200 gives "2元" and 150 gives
        // "1元".
        this.giftText.setText((giftNum / 100) + "元");
        this.giftLayout.setVisibility(giftNum > 0 ? View.VISIBLE : View.GONE);

        try {
            ToggleStateHolder state = (ToggleStateHolder) getItem().getState();
            // A null state or a disabled state gives the plain border. A state of another type
            // throws there, and the exception is caught and printed.
            boolean isSelect = state != null && state.getEnabled();
            this.contentLayout.setBackgroundResource(isSelect ? R.drawable.sh_layout_recharge_border_only_selected : R.drawable.sh_layout_recharge_border_only);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (discount != null && discount.isValid()) {
            rightTag.setText(rd + "折");
            rightTag.setVisibility(View.VISIBLE);
        } else {
            rightTag.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshView() {
        refreshPrice();
    }

    @Override
    protected void recycleItem() {
    }

}
