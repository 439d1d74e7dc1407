/*
 * Renders a card header with a title, an optional right-hand text with one of two icons, and an
 * optional countdown timer. bindViews finds the views and styles the timer once. refresh then
 * fills everything from the item's CardHeaderData and sizes the left block to fit the title text.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.CardHeaderData;
import com.pelverix.widget.TextTimer;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import commonutil.StringUtil;

public class CountdownTitleHolder extends BaseRecyclerHolder<CardHeaderData> {

    TextView titleText;
    View titleBackground;
    TextView rightText;
    ImageView rightIcon;
    ImageView changeIcon;
    TextTimer timer;
    View leftLayout;

    public CountdownTitleHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View rootView) {
        initViews2(rootView);
    }

    @Override
    protected void refresh() {
        fillData();
        noOpRefresh();
    }

    private void initViews2(View rootView) {
        this.titleText = (TextView) rootView.findViewById(R.id.item_hot_3_title_tv);
        this.rightText = (TextView) rootView.findViewById(R.id.item_hot_3_tv_right_text);
        this.titleBackground = rootView.findViewById(R.id.item_hot_3_tmp_1);
        this.changeIcon = (ImageView) rootView.findViewById(R.id.item_hot_3_tv_right_change);
        this.rightIcon = (ImageView) rootView.findViewById(R.id.item_hot_3_tv_right_iv);
        this.leftLayout = rootView.findViewById(R.id.item_hot_3_left_layout);

        timer = (TextTimer) rootView.findViewById(R.id.item_hot_3_timer);
        // The timer styling is applied once per bound view, and refresh never changes it.
        timer.setTextColor(0xFF529BFF);
        timer.setColonColor(0xFF529BFF);
        timer.setTextBackgroundResource(R.drawable.jinxuan_down_time_bg);
    }

    private void fillData() {
        CardHeaderData data = getItemData();
        this.titleText.setText(data.getTitle());
        this.rightText.setText(data.getRightText());
        // The left block is as wide as the measured title plus 22dp plus one pixel. A title
        // measuring 120.6px at density 3 gives 120 + 66 + 1 = 187px.
        float width = titleText.getPaint().measureText(data.getTitle());
        int padding = DensityUtil.dip2px(SupperApplication.getInstance(), 22);
        ViewGroup.LayoutParams layoutParams = leftLayout.getLayoutParams();
        layoutParams.width = (int) width + padding + 1;
        leftLayout.setLayoutParams(layoutParams);
        rightText.setTextColor(data.getTextColor());
        rightIcon.setColorFilter(data.getTextColor());
        changeIcon.setColorFilter(data.getTextColor());
        // The right side shows only when it is enabled and its text is not empty. One exact label
        // brings up the change icon instead of the arrow, and every other label shows the arrow.
        if (data.isShowRightText() && StringUtil.isNotEmpty(data.getRightText())) {
            if ("换一换".equals(data.getRightText())) {
                rightText.setVisibility(View.VISIBLE);
                changeIcon.setVisibility(View.VISIBLE);
                rightIcon.setVisibility(View.GONE);
            } else {
                rightText.setVisibility(View.VISIBLE);
                rightIcon.setVisibility(View.VISIBLE);
                changeIcon.setVisibility(View.GONE);
            }

        } else {
            rightText.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
            changeIcon.setVisibility(View.GONE);
        }
        // A positive expire starts the timer with that duration. Otherwise the timer becomes
        // INVISIBLE, which still keeps its space in the layout.
        if (data.getExpire() > 0) {
            timer.setVisibility(View.VISIBLE);
            timer.setRealDuration(data.getExpire());
        } else {
            timer.setVisibility(View.INVISIBLE);
        }
    }

    private void noOpRefresh() {

    }

    @Override
    protected void onDetach() {

    }

    @Override
    protected void refreshTitles() {

    }

}
