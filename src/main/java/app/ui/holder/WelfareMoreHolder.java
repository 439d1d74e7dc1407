/*
 * Renders a welfare entry that points elsewhere: refresh sets the title, the description and the
 * fixed 去看看 label on a blue rounded background, and bindData loads the icon. No state is kept
 * beyond the views found in findViews.
 */
package app.ui.holder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.WelfareMoreInfo;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import commonutil.StringUtil;

public class WelfareMoreHolder extends BaseItemHolder<WelfareMoreInfo> {

    private ImageView icon;
    private TextView titleTv;
    private TextView actionTv;
    private TextView descTv;

    @Override
    public void findViews(View view) {
        icon = (ImageView) view.findViewById(R.id.item_new_welfare_icon_more);
        titleTv = (TextView) view.findViewById(R.id.item_new_welfare_name_tv_more);
        actionTv = (TextView) view.findViewById(R.id.item_new_welfare_status_tv_more);
        descTv = (TextView) view.findViewById(R.id.item_new_welfare_reward_detail_tv_more);
    }

    @Override
    public void refresh() {
        WelfareMoreInfo targetInfo = getData();
        titleTv.setText(targetInfo.getTitle());
        descTv.setText(targetInfo.getDesc());
        actionTv.setText("去看看");
        actionTv.setBackgroundDrawable(createBackground(false));
    }

    @Override
    public void bindData() {
        WelfareMoreInfo welfareItem = getData();
        String iconUrl = welfareItem.getIcon();
        // An empty URL loads nothing and leaves the icon as it is.
        if (StringUtil.isNotEmpty(iconUrl)) {
            ImageLoaderUtil.displayPubImageRes(iconUrl, icon,
                    R.drawable.ic_advert_default);
        }
    }

    private Drawable createBackground(boolean isGray) {
        // Builds the same 13dp gray-or-blue pill as the welfare task row; refresh only ever asks
        // for blue.
        int gray = Color.parseColor("#919191"), blue = Color.parseColor("#529bff");
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(DensityUtil.dip2px(titleTv.getContext(), 13));
        gd.setColor(isGray ? gray : blue);
        return gd;
    }

    /**
     * Accepts every item.
     */
    @Override
    public boolean isValid(WelfareMoreInfo targetObj) {
        return true;
    }
}
