/*
 * Shows one PositionedBanner image sized to the screen width. initView finds the cover ImageView
 * inside the root. bindData calls the empty onCreated hook, then loadBanner sizes the cover and
 * loads the banner image through ImageLoaderUtil, with a horizontal default drawable.
 */
package app.ui.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.api.ApiClient;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.PositionedBanner;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.BitmapUtils;
import commonutil.DensityUtil;

public class HotBannerContextHolder extends BaseRecyclerHolder<PositionedBanner> {

    LinearLayout container;
    LayoutInflater inflater;

    ImageView cover;

    private final String tag = "HotHolder15";

    public HotBannerContextHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View root) {
        initViews2(root);
    }

    @Override
    protected void bindData() {
        onCreated();
        loadBanner();
    }

    private void onCreated() {

    }

    @Override
    protected void onRelease() {

    }

    @Override
    protected void onStop() {

    }

    private void initViews2(View root) {
        // The root must be a LinearLayout, or this cast throws.
        container = (LinearLayout) root;
        inflater = LayoutInflater.from(root.getContext());
        cover = (ImageView) root.findViewById(R.id.item_hot_15_iv);
    }

    @Override
    public void onBindData(PositionedBanner positionedBanners) {
        super.onBindData(positionedBanners);
    }

    private void loadBanner() {
        PositionedBanner positionedBanner = getItemData();
        // Without banner data the cover keeps its current size and image.
        if (positionedBanner == null)
            return;
        // The view is 30dp narrower than the screen and keeps a 345 by 115 ratio, so a 1080px
        // screen at density 3 gives a width of 990 and a height of 330.
        int dpSize = DensityUtil.dip2px(SupperApplication.getInstance(), 30);
        int w = SupperApplication.getScreenWidth() - dpSize;
        int h = Math.round(w * 115f / 345f);
        BitmapUtils.setLayoutParamsByPX(cover, w, h);
        ImageLoaderUtil.displayPubImageRes(ApiClient.toGoodBooksUrl(positionedBanner.getImg()), cover, R.drawable.ic_book_default_hor);
    }
}
