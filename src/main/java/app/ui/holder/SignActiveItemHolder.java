/*
 * Shows one activity image in a sign-in detail list. initView rounds the image corners, and
 * bindData loads the image only when the entry data is a Card. Other data leaves the view
 * unchanged, and the recycle and refresh hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import app.api.ApiClient;
import app.data.Card;
import commonutil.DensityUtil;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.widget.RoundImageView;
import com.yc.mxxs.R;

public class SignActiveItemHolder extends ItemViewHolderV3 {

    private RoundImageView activeImage;

    public SignActiveItemHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        activeImage = findView(R.id.layout_sign_detail_active_item_image);
        // The 5 dp radius is converted to pixels for this device, so it comes to about 10 px at a
        // density of 2.
        activeImage.setBorderRadius(DensityUtil.dip2px(view.getContext(), 5.0f));
    }

    @Override
    protected void bindData() {
        Object object = getEntry().getData();
        if (object instanceof Card) {
            bindImage((Card) object);
        }
    }

    private void bindImage(Card card){
        try {
            String iconUrl = card.getImg();
            // The raw URL goes in beside the converted one, and any exception while loading sets
            // the horizontal default image instead.
            ImageLoaderUtil.displayDefaultImage(ApiClient.toGoodBooksUrl(iconUrl), iconUrl, activeImage, R.drawable.ic_book_default_hor);
        } catch (Exception e) {
            activeImage.setImageResource(R.drawable.ic_book_default_hor);
        }
    }

    @Override
    protected void onRecycled() {

    }

    @Override
    protected void refreshData() {

    }
}
