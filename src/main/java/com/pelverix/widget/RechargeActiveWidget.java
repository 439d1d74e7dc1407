/*
 * Fills a recharge-promotion card that shows a discount digit on a wheel, a countdown timer, a
 * bonus text and a tip. init inflates the layout and caches the child views and the screen
 * density. setData then builds the wheel items by rotating the digits 1–9 so that they start at
 * the given discount. It also applies one of two layouts: a smaller VIP card with rescaled margins
 * and a rounded background, or a full-width card with a styled timer. startWheelToIndex scrolls
 * the wheel from its current item to a target index and so needs setData to have run first.
 */
package com.pelverix.widget;

import commonutil.StringUtil;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.widget.wheel.WheelView;
import com.pelverix.widget.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RechargeActiveWidget extends RelativeLayout {

    /**
     * Screen density, read in init; dip2px depends on it, so dip2px gives 0 for every input until
     * init has run.
     */
    private float                                                           mDensity                ;

    private RelativeLayout                                                  mContent                ;
    private RelativeLayout                                                  mNumLayout              ;
    private TextView                                                        mZhe                    ;
    private TextTimer                                                       mTimer                  ;
    private ImageView                                                       mBagImg                 ;
    private WheelView                                                       mWheel                  ;
    private TextView                                                        mBonus                  ;
    private TextView                                                        mBTip                   ;

    /**
     * The nine wheel digits; getDiscountList reads them in rotated order and never changes this
     * list.
     */
    private static final List<String>                                       oData                   = Arrays.asList("1", "2", "3", "4",
            "5", "6", "7", "8", "9");

    public RechargeActiveWidget(Context context)
    {
        super(context);
        init(context);
    }

    public RechargeActiveWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RechargeActiveWidget(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Adds 0.5 before the int cast so positive values round to the nearest pixel, e.g. 307dp at
     * density 2.0 gives 614.5, which becomes 614.
     */
    private int dip2px(float dpValue)
    {
        return (int) (dpValue * mDensity + 0.5f);
    }

    /**
     * Inflates into this view first, because every findViewById below searches the children that
     * inflation just added.
     */
    private void init(Context context)
    {
        inflate(context, R.layout.layout_recharge_active, this);
        mDensity = context.getResources().getDisplayMetrics().density;

        mContent = (RelativeLayout) findViewById(R.id.dialog_recharge_active_content);
        mNumLayout = (RelativeLayout) findViewById(R.id.dialog_recharge_active_num_layout);
        mZhe = (TextView) findViewById(R.id.dialog_recharge_active_zhe);
        mTimer = (TextTimer) findViewById(R.id.dialog_recharge_active_time_picker);
        mBagImg = (ImageView) findViewById(R.id.dialog_recharge_active_red_bag);
        mWheel = (WheelView) findViewById(R.id.dialog_recharge_active_wheel);
        mBonus = (TextView) findViewById(R.id.dialog_recharge_active_bonus);
        mBTip = (TextView) findViewById(R.id.dialog_recharge_active_b_tip);
    }

    /**
     * Passes an empty tip to the full overload.
     */
    public void setData(int zhe, long ts, String bonusStr, boolean isVip)
    {
        setData(zhe, ts, bonusStr, "", isVip);
    }

    /**
     * zhe picks the first wheel digit; ts feeds only the non-VIP timer; bonusStr and bTip are
     * shown only in the non-VIP layout.
     */
    public void setData(int zhe, long ts, String bonusStr, String bTip, boolean isVip)
    {
        // The wheel only displays items: it shows three at a time and is disabled and unfocusable,
        // so users can't scroll it and only startWheelToIndex moves it.
        mWheel.setVisibleItems(3);
        mWheel.setViewAdapter(new DiscountWheelAdapter(getContext(), getDiscountList(zhe), isVip));
        mWheel.setEnabled(false);
        mWheel.setFocusable(false);

        if (isVip)
        {
            int selfWidth = dip2px(307);
            int selfHeight = dip2px(164);

            // Ratio used to shrink the layout's margins for the VIP card, about 307/360 ≈ 0.853,
            // so a 20px top margin becomes 17px after the int cast.
            float scale = (selfWidth * 1.0f) / dip2px(360);

            // Margins are changed on the existing layout params in place; the requestLayout call
            // at the end makes the new values take effect.
            RelativeLayout.LayoutParams mNumParams = (LayoutParams) mNumLayout.getLayoutParams();
            mNumParams.setMargins(0, (int) (mNumParams.topMargin * scale), (int) (mNumParams.rightMargin * scale), 0);

            RelativeLayout.LayoutParams mTimerParam = (LayoutParams) mTimer.getLayoutParams();
            mTimerParam.setMargins((int) (mTimerParam.leftMargin * scale), (int) (mTimerParam.topMargin * scale), 0, 0);

            RelativeLayout.LayoutParams mBonusParam = (LayoutParams) mBonus.getLayoutParams();

            mBonusParam.setMargins((int) (mBonusParam.leftMargin * scale), (int) (mBonusParam.topMargin * scale),
                    (int) (mBonusParam.rightMargin * scale), 0);

            mContent.getLayoutParams().width = selfWidth;
            mContent.getLayoutParams().height = selfHeight;

            mBagImg.getLayoutParams().width = selfWidth;
            mBagImg.getLayoutParams().height = selfHeight;

            mZhe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            mZhe.setPadding(0, 0, dip2px(5), dip2px(3));
            // The timer is made INVISIBLE, not GONE, so it still takes up space, while the bonus
            // and tip are removed from the layout.
            mTimer.setVisibility(INVISIBLE);
            mBonus.setVisibility(GONE);
            mBTip.setVisibility(GONE);

            // Gives the view match_parent width and the 164dp card height.
            checkSelfLayout(ViewGroup.LayoutParams.MATCH_PARENT, selfHeight);
            // Decodes the card background as a bitmap so that it can get 10dp rounded corners.
            RoundedBitmapDrawable bKG = RoundedBitmapDrawableFactory.create(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.dialog_recharge_active_bg));
            bKG.setCornerRadius(dip2px(10));
            setBackground(bKG);
            mWheel.setInterpolator(new LogarithmicInterpolator());
            // Starts on the last item, which is the digit just before zhe; for zhe 3 that is "2",
            // so startWheelToIndex(0, d) scrolls 8 items back to "3".
            mWheel.setCurrentItem(mWheel.getViewAdapter().getItemsCount() - 1);
        }
        else
        {
            // Colour with half alpha (0x80) over white for the timer's digit backgrounds.
            mTimer.setTextBackgroundColor(0x80FFFFFF);
            mTimer.setDayHasBackground(true);
            mTimer.setColonColor(Color.WHITE);
            mTimer.setTextColor(Color.WHITE);
            mTimer.setDuration(ts);
            // Here the wheel starts on item 0, which is the zhe digit itself.
            mWheel.setCurrentItem(0);
            mZhe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
            checkSelfLayout(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(210));
            setBackgroundResource(R.drawable.dialog_recharge_active_bg);
            // Empty text hides the view with INVISIBLE, which keeps its space in the layout.
            if (StringUtil.isEmpty(bonusStr))
            {
                mBonus.setVisibility(INVISIBLE);
            }
            else
            {
                mBonus.setText(bonusStr);
            }

            if (StringUtil.isEmpty(bTip))
            {
                mBTip.setVisibility(INVISIBLE);
            }
            else
            {
                mBTip.setText(bTip);
            }
        }
        // Needed because the width, height and margin changes above were made to layout params
        // directly.
        requestLayout();
    }

    /**
     * Scrolls by the difference from the current item; from item 8 to index 2 that is -6 items
     * over duration.
     */
    public void startWheelToIndex(int index, int duration)
    {
        if (mWheel != null)
        {
            mWheel.scroll(index - mWheel.getCurrentItem(), duration);
        }
    }

    /**
     * Creates layout params when the view has none yet, for example before it is added to a
     * parent; otherwise it edits the existing ones.
     */
    private void checkSelfLayout(int width, int height)
    {
        if (getLayoutParams() == null)
        {
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
        else
        {
            getLayoutParams().width = width;
            getLayoutParams().height = height;
        }
    }

    /**
     * Rotates the digits to start at index; for index 3 it returns 3,4,5,6,7,8,9,1,2.
     */
    private List<String> getDiscountList(int index)
    {
        List<String> list = new ArrayList<String>();
        // Converts the 1-based discount into a list position; index 10 also works because it wraps
        // to 0, but an index below 1 or above 10 makes oData.get throw IndexOutOfBoundsException.
        int tI = index - 1;
        for (int j = 0; j < 9; j++)
        {
            // Wraps past the last digit back to the first, so the list always holds all nine
            // digits.
            if (tI == 9)
            {
                tI = 0;
            }
            list.add(oData.get(tI));
            tI += 1;
        }
        return list;
    }

    /**
     * Shows the rotated digit strings as wheel text; only the text size depends on isVip.
     */
    static class DiscountWheelAdapter extends AbstractWheelTextAdapter {

        private final List<String> items;

        private final boolean      isVip;

        protected DiscountWheelAdapter(Context context, List<String> items, boolean isVip)
        {
            super(context);
            this.items = items;
            this.isVip = isVip;
        }

        @Override
        public int getItemsCount()
        {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index)
        {
            return items.get(index);
        }

        /**
         * Runs for each item view the adapter creates: the text colour is always 0xFFDD1929, and
         * the size is 72dip on the VIP card and 84dip otherwise.
         */
        @Override
        protected void configureItemView(TextView view)
        {
            view.setTextColor(0xFFDD1929);
            if (isVip)
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 72);
            }
            else
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 84);
            }
        }
    }

    /**
     * Maps progress p in [0.1, 1] to log10(p) + 1, which is 0 at 0.1 and 1 at 1, so the motion
     * starts fast and slows down; e.g. 0.5 maps to about 0.699.
     */
    static class LogarithmicInterpolator implements Interpolator {

        private static float logScale(float value)
        {
            return (float) (Math.log10(value) + 1f);
        }

        @Override
        public float getInterpolation(float input)
        {
            // Holds the value at 0 for the first tenth of the animation, where log10 would be
            // below -1 and reach negative infinity at 0.
            if (input < 0.1f)
            {
                return 0f;
            }
            return logScale(input);
        }
    }

    /**
     * Piecewise curve built from squared terms, used as an animation interpolator.
     */
    public static class SegmentedEaseInterpolator implements Interpolator {

        private static float square(float value)
        {
            return value * value;
        }

        @Override
        public float getInterpolation(float input)
        {
            // Below 0.3535 the value is (2.5·input)², e.g. 0.2 gives 0.25; each later range adds a
            // constant near 1 to a small square centred on a point inside that range.
            if (input < 0.3535)
                return square(input * 2.5f);
            else if (input < 0.6408f)
                return square(input - 0.54719f) + 0.95f;
            else if (input < 0.8208f)
                return square(input - 0.74719f) + 0.965f;
            else if (input < 0.9444f)
                return square(input - 0.85260f) + 0.9712f;
            else if (input < 0.9844f)
                return square(input - 0.95460f) + 0.9833f;
            else
                return square(input - 0.98220f) + 0.9955f;
        }
    }
}
