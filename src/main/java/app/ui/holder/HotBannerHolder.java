/*
 * Shows one PositionedBanner image sized to the screen width. bindItem casts its argument to
 * PositionedBanner and passes it to the base bindItem through bind. bindData reads the banner back
 * with getData, sizes the cover and loads the image with a horizontal default drawable.
 */
package app.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.api.ApiClient;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.PositionedBanner;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.BitmapUtils;
import commonutil.DensityUtil;

public class HotBannerHolder extends BaseItemHolder {

    LinearLayout container;
    LayoutInflater inflater;

    ImageView cover;

    private final String tag = "HotHolder15";

    @Override
    public void bindItem(Object data) {
        // Anything other than a PositionedBanner or null makes this cast throw ClassCastException.
        PositionedBanner banners = (PositionedBanner) data;
        this.bind(banners);
    }

    @Override
    public void findViews(View root) {
        container = (LinearLayout) root;
        inflater = LayoutInflater.from(root.getContext());
        cover = (ImageView) root.findViewById(R.id.item_hot_15_iv);
    }

    public void bind(PositionedBanner positionedBanners) {
        super.bindItem(positionedBanners);
    }

    @Override
    public void setWrapper(ListItemModel wrapper) {
        // Only stores the wrapper in the inherited field.
        this.wrapper = wrapper;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void bindData() {
        PositionedBanner positionedBanner = (PositionedBanner) getData();
        if (positionedBanner == null)
            return;
        int dpSize = DensityUtil.dip2px(SupperApplication.getInstance(), 30);
        int w = SupperApplication.getScreenWidth() - dpSize;
        // The height is 115/345 of the width, which is a third, so 990px wide gives 330px tall.
        int h = Math.round(w * 115f / 345f);
        BitmapUtils.setLayoutParamsByPX(cover, w, h);
        ImageLoaderUtil.displayPubImageRes(ApiClient.toGoodBooksUrl(positionedBanner.getImg()), cover, R.drawable.ic_book_default_hor);
    }
}
