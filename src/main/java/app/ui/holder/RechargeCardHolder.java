/*
 * Binds one membership-card tile in a recharge screen from a RechargeItem. refreshCard reads the
 * stored discount info and shows two prices: the current price, marked with "现" (now) and set in
 * bold, and the struck-through original price, marked with "原" (original). It then picks the
 * selected or plain border from the item's state, derives the card name from the description, and
 * chooses one corner tag. The first bind and later refreshes both call refreshCard.
 */
package app.ui.holder;

import android.content.Context;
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

public class RechargeCardHolder extends ItemViewHolderV3 {

    TextView cardPrice;

    TextView cardDesc;

    View contentLayout;

    TextView oldPrice;

    TextView rightTag;

    TextView cardName;

    public RechargeCardHolder(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void initView(View convertView) {
        this.cardPrice = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_gold_price);
        this.contentLayout = findView(R.id.item_recharge_content_layout);
        this.rightTag = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_right_tv);
        this.oldPrice = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_gold_price_old);
        // The strike-through flag is set once here, so every price shown in this view later is
        // drawn struck through.
        this.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中划线 并加入抗锯齿

        this.cardDesc = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_card_desc);
        this.cardName = (TextView) findView(R.id.tmp_act_goldcoin_rechrage_card_name);
    }

    @Override
    protected void bindItem() {
        refreshCard();
    }

    private String formatPrice(RechargeItem ritem, float rd) {
        return ritem.getShowPriceText(rd);
    }

    protected void refreshCard() {
        Discount discount = AppPreferences.getRdInfo();
        int rd = 0;
        if (discount != null) {
            // Here the discount value is used for the price whenever discount info exists. The "折"
            // tag further down appears only when that info is valid.
            rd = discount.getDiscount();
        }
        RechargeItem curr_ritem = (RechargeItem) getItem().getData();
        String price = formatPrice(curr_ritem, rd);
        String priceText = "现" + price + "元";
        SpannableString ss = new SpannableString(priceText);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.cardPrice.setText(ss);
        String oldPrice = formatPrice(curr_ritem, 0);
        String oldPriceText = "原" + oldPrice + "元";
        this.oldPrice.setText(oldPriceText);

        // The original price is hidden when both formatted strings match, ignoring case. This is
        // the case when no discount changes the price.
        this.oldPrice.setVisibility(price.equalsIgnoreCase(oldPrice) ? View.GONE : View.VISIBLE);

        try {
            ToggleStateHolder state = (ToggleStateHolder) getItem().getState();
            // A null state or a disabled state gives the plain border. A state of another type
            // makes the cast throw, and that exception is caught below, leaving the background as
            // it was.
            boolean isSelect = state != null && state.getEnabled();
            this.contentLayout.setBackgroundResource(isSelect ? R.drawable.sh_layout_recharge_border_only_selected : R.drawable.sh_layout_recharge_border_only);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String desc = curr_ritem.getDesc();
            String typeName = "半年卡";
            // The name defaults to "半年卡" (half-year card) and becomes "年卡" (year card) only when
            // the description contains "全年" (full year). A null description keeps the default.
            if(desc!=null && desc.contains("全年")){
                typeName = "年卡";
            }
            this.cardName.setText(typeName);
            this.cardDesc.setText(desc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The text is cleared first so that the best and recommend tags, which set only a
        // background, never show an old discount number.
        rightTag.setText("");
        // Priority order: a valid discount shows its number followed by "折", then the best tag,
        // then the recommend tag. Otherwise the tag is hidden.
        if (discount != null && discount.isValid()) {
            rightTag.setText(rd + "折");
            rightTag.setBackgroundResource(R.drawable.rc2_item_discount_bg);
            rightTag.setVisibility(View.VISIBLE);
        } else if (curr_ritem.isBest()) {
            rightTag.setBackgroundResource(R.drawable.rc2_item_best);
            rightTag.setVisibility(View.VISIBLE);
        } else if (curr_ritem.isRecommend()) {
            rightTag.setBackgroundResource(R.drawable.rc2_item_recommend);
            rightTag.setVisibility(View.VISIBLE);
        } else {
            rightTag.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshView() {
        this.refreshCard();
    }

    @Override
    protected void recycleItem() {
    }

}
