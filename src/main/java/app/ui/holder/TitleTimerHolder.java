/*
 * Renders a section card header for the BaseItemHolder family. findViews locates the views and
 * styles the timer, and bindData does nothing, so refresh does all the work. It sets the texts and
 * paints a translucent rounded background behind the title. It also tints the left block, sizes
 * that block to the title, picks the right-hand icon and shows or hides the timer.
 */
package app.ui.holder;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.SectionCard;
import com.pelverix.widget.TextTimer;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import commonutil.StringUtil;

public class TitleTimerHolder extends BaseItemHolder<SectionCard> {


    TextView titleText;
    View titleBackground;
    TextView rightText;
    ImageView rightIcon;
    ImageView changeIcon;
    TextTimer timer;
    View leftLayout;

    @Override
    public void findViews(View view) {
        titleText = (TextView) view.findViewById(R.id.item_hot_3_title_tv);
        rightText = (TextView) view.findViewById(R.id.item_hot_3_tv_right_text);
        titleBackground = view.findViewById(R.id.item_hot_3_tmp_1);
        changeIcon = (ImageView) view.findViewById(R.id.item_hot_3_tv_right_change);
        rightIcon = (ImageView) view.findViewById(R.id.item_hot_3_tv_right_iv);
        leftLayout = view.findViewById(R.id.item_hot_3_left_layout);
        timer = (TextTimer) view.findViewById(R.id.item_hot_3_timer);
        timer.setTextColor(0xFF529BFF);
        timer.setColonColor(0xFF529BFF);
        timer.setTextBackgroundResource(R.drawable.jinxuan_down_time_bg);
    }

    @Override
    public void bindData() {

    }

    @Override
    public void refresh() {
        SectionCard data = getData();
        titleText.setText(data.getTitle());
        rightText.setText(data.getRightText());
        GradientDrawable drawable = new GradientDrawable();
        // Alpha 50 out of 255 gives white at about 20% opacity. The same color fills the shape and
        // draws its 1px border, and the corners have a 5px radius.
        int pureWhite = Color.argb(50, 255, 255, 255);
        drawable.setCornerRadius(5);
        drawable.setStroke(1, pureWhite);
        drawable.setColor(pureWhite);
        // The title text is always white here, whatever the card's text color is.
        titleText.setTextColor(Color.WHITE);
        titleBackground.setBackgroundDrawable(drawable);
        // A mutated copy of the drawable is tinted with the card's text color and used as the left
        // background.
        GradientDrawable drawableLeft = (GradientDrawable) titleText.getContext().getResources().getDrawable(R.drawable.sh_card_title_left).mutate();
        // Without mutate(), the color would be written into the constant state shared by other
        // drawables loaded from this resource.
        drawableLeft.setColor(data.getTextColor());
        leftLayout.setBackgroundDrawable(drawableLeft);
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
        // One exact right-hand label gets the change icon, and any other non-empty label gets the
        // arrow. Both icons and the text are hidden when the right side is disabled or its text is
        // empty.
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
        // A zero or negative expire hides the timer but keeps its space, because an INVISIBLE view
        // still takes part in layout.
        if (data.getExpire() > 0) {
            timer.setVisibility(View.VISIBLE);
            timer.setRealDuration(data.getExpire());
        } else {
            timer.setVisibility(View.INVISIBLE);
        }
    }
}
