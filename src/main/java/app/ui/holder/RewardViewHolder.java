/*
 * Renders one reward entry from a RewardConfig into a framed card: the background drawable is
 * picked from the reward type text, a detail line is shown as HTML or hidden, a type label and a
 * reward amount are placed with margins that depend on their lengths, and taps on the card go to
 * the bound item's click listener. The nested RewardBackgroundPicker maps type text to one of
 * three drawables and can be passed in. renderAdv does nothing when the bound data is not a
 * RewardConfig.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.util.ValueUtil;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import recharge.RewardConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RewardViewHolder extends AdvBaseViewHolder {

    private FrameLayout container;
    private TextView detailView;
    private TextView rewardDetailView;
    private TextView typeView;
    private RewardBackgroundPicker backgroundPicker;

    public RewardViewHolder(View convertView, Context context, RewardBackgroundPicker backgroundPicker) {
        super(convertView, context);
        // A null picker is replaced by a default one, so renderAdv can call backgroundFor without
        // a check.
        this.backgroundPicker = backgroundPicker != null ? backgroundPicker : new RewardBackgroundPicker();
    }

    @Override
    protected void initView(View convertView) {
        container = (FrameLayout) findViewById(R.id.item_reward_view_received_container);
        detailView = (TextView) findViewById(R.id.item_reward_view_received_detail_tv);
        rewardDetailView = (TextView) findViewById(R.id.item_reward_view_reward_detail_tv);
        typeView = (TextView) findViewById(R.id.item_reward_view_received_type);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void renderAdv() {
        Object data = getAdvPos().getData();
        if (data instanceof RewardConfig) {
            RewardConfig config = (RewardConfig) data;
            // The drawable comes from the same type text used for the label below; a null or empty
            // type gets the first drawable.
            container.setBackgroundResource(backgroundPicker.backgroundFor(config.getRewardTypeDesc()));
            // A new listener is set on each render; it reads getAdvPos() when tapped, so it
            // reports whatever item is bound at that moment and does nothing when that item has no
            // click listener.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdvPos().getItemClickListener() != null) {
                        getAdvPos().getItemClickListener().onItemClick(getAdvPos(), v, getViewType());
                    }
                }
            });

            String receiveDetails = config.getReceiveDetails();
            if (receiveDetails != null) {
                // Detail text is 12 sp, or 13 sp when the recharge status equals 1; it is parsed
                // as HTML, so markup in it is rendered rather than shown as text.
                float size = 12;
                if (config.getRechargeStatus() == 1) {
                    size = 13;
                }
                detailView.setVisibility(View.VISIBLE);
                detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                detailView.setText(Html.fromHtml(config.getReceiveDetails()));
            } else {
                detailView.setVisibility(View.GONE);
            }

            String typeDesc = config.getRewardTypeDesc();
            if (ValueUtil.isStringNotEmpty(typeDesc)) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.typeView.getLayoutParams();
                // Label rule: text longer than three characters gets a 13 dp right margin, exactly
                // "VIP" gets 25 dp and is shown spaced out as "V I P", and any other text of up to
                // three characters gets 20 dp.
                if (typeDesc.length() > 3) {
                    layoutParams.rightMargin = DensityUtil.dip2px(getContext(), 13);
                } else {
                    if ("VIP".equals(typeDesc)) {
                        layoutParams.rightMargin = DensityUtil.dip2px(getContext(), 25);
                        typeDesc = "V I P";
                    } else {
                        layoutParams.rightMargin = DensityUtil.dip2px(getContext(), 20);
                    }
                }
                this.typeView.setLayoutParams(layoutParams);
                this.typeView.setText(typeDesc);
            }

            String rewardContent = config.getRewardNum();
            if (ValueUtil.isStringNotEmpty(rewardContent)) {

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.rewardDetailView.getLayoutParams();
                // The string is known non-empty here, so an all-digit amount is shown whole at 20
                // sp; "100" is longer than two characters and gets a 12 dp left margin, while "50"
                // gets 17 dp.
                if (TextUtils.isDigitsOnly(rewardContent)) {
                    layoutParams.leftMargin = DensityUtil.dip2px(getContext(), rewardContent.length() > 2 ? 12 : 17);
                    rewardDetailView.setTextColor(Color.parseColor("#FFA489"));
                    this.rewardDetailView.setText(rewardContent);
                    rewardDetailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                } else {
                    // Mixed text gets an 11 dp margin when longer than two characters, else 17 dp,
                    // plus a different color and size spans from highlightNumbers.
                    layoutParams.leftMargin = DensityUtil.dip2px(getContext(), rewardContent.length() > 2 ? 11 : 17);
                    rewardDetailView.setTextColor(Color.parseColor("#FF9901"));
                    // Text containing "折" enlarges its number to 25 sp instead of 20 sp; whatever
                    // follows the number is 15 sp in both cases.
                    if(rewardContent.contains("折")){
                        this.rewardDetailView.setText(highlightNumbers(rewardContent, 25, 15));
                    }else{
                        this.rewardDetailView.setText(highlightNumbers(rewardContent, 20, 15));
                    }
                }
            }
        }
    }

    @Override
    protected void releaseResources() {

    }

    /**
     * Only the first run of digits 0-9 gets numberSize sp and everything after it textSize sp,
     * both turned into pixels because AbsoluteSizeSpan takes pixels; text before the run keeps the
     * view's size, and input without digits comes back with no spans. For "8折" with 25 and 15, "8"
     * is 25 sp and "折" 15 sp.
     */
    private CharSequence highlightNumbers(String input, int numberSize, int textSize) {
        SpannableString spannableString = new SpannableString(input);

        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(getContext(), numberSize)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(getContext(), textSize)), end, input.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    @Override
    protected void onDestroy() {

    }

    /**
     * Chooses a card background from reward type text; the array order ties index 0, 1 and 2 to
     * the three drawables.
     */
    public static class RewardBackgroundPicker {

        private int[] backgrounds = new int[]{R.drawable.ic_recharge_reward_bg1, R.drawable.ic_recharge_reward_bg2, R.drawable.ic_recharge_reward_bg3};

        /**
         * Returns 0 for null or empty text, 1 when it contains "代金券" or "优惠券", 2 when it contains
         * "免费", and 0 otherwise; the index-1 test runs first, so text matching both kinds gets 1.
         */
        private int typeIndex(String type) {
            if (!ValueUtil.isStringNotEmpty(type)) {
                return 0;
            }
            if (type.contains("代金券") || type.contains("优惠券")) {
                return 1;
            } else if (type.contains("免费")) {
                return 2;
            } else {
                return 0;
            }
        }

        public int backgroundFor(String type) {
            return backgrounds[typeIndex(type)];
        }

    }

}
