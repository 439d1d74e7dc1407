/*
 * Binds a card whose data is a NavigationItem. The name goes into the text view, the image URL
 * into a rounded avatar, and the root gets a newly built white rounded background. renderAdv
 * applies the background and then the image; data of any other type leaves the views untouched.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.NavigationItem;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.widget.RoundImageView;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import commonutil.StringUtil;

public class CardHolder extends AdvBaseViewHolder {

    private TextView descView;
    private RoundImageView avatarView;
    private LinearLayout rootView;

    public CardHolder(View convertView, Context context) {
        super(convertView, context);
    }
    @Override
    protected void resetAdv() {
    }

    @Override
    protected void initView(View parentView) {
        avatarView = (RoundImageView) findViewById(R.id.item_community_hp_post_icon);
        // The 2dp radius is converted to pixels for the current screen density, and
        // createBackground uses the same 2dp radius for the card.
        avatarView.setBorderRadius(DensityUtil.dip2px(getContext(), 2.0f));
        descView = (TextView) findViewById(R.id.item_community_hp_post_desc);
        rootView = (LinearLayout) findViewById(R.id.item_community_hp_post_root_view);
    }

    /**
     * Builds a new GradientDrawable on each call, so every bind sets its own instance on the root
     * view instead of reusing one.
     */
    private Drawable createBackground() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor("#ffffff"));
        gd.setCornerRadius(DensityUtil.dip2px(getContext(), 2.0f));
        return gd;
    }

    @Override
    protected void releaseResources() {
        // Re-applies only the background and the name; the image is not touched here.
        bindBackground();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void renderAdv() {
        bindBackground();
        bindImage();
    }

    private void bindBackground() {
        if (getAdvPos().getData() instanceof NavigationItem) {
            rootView.setBackgroundDrawable(createBackground());
            NavigationItem item = (NavigationItem) getAdvPos().getData();
            descView.setText(item.getName());
        }
    }

    private void bindImage() {
        if (getAdvPos().getData() instanceof NavigationItem) {
            NavigationItem item = (NavigationItem) getAdvPos().getData();
            // With an empty image URL the loader is not called at all.
            if (StringUtil.isNotEmpty(item.getImg())) {
                ImageLoaderUtil.displayImageWithDefault(item.getImg(), avatarView);
            }
        }
    }

}
