/*
 * Shows a single banner image for a QueryItem row, loading it into one ImageView; rows with other
 * data are left as they are.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.model.QueryItem;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.base2.AdvBaseView;
import com.yc.mxxs.R;
import commonutil.StringUtil;
import app.api.ApiClient;

public class SearchTopBannerHolder extends AdvBaseView {

    private ImageView bannerImage;

    public SearchTopBannerHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        // The banner uses the same view id as the cover in SearchBannerHolder, but looks it up as
        // a plain ImageView.
        bannerImage = (ImageView) findViewById(R.id.item_book_search_banner_iv);
    }

    @Override
    protected void renderAdv() {
        bindBanner();
    }

    private void bindBanner() {
        if(getAdvPos().getData() instanceof QueryItem){
            QueryItem queryItem= (QueryItem) getAdvPos().getData();
            String url=queryItem.getImg();
            // An empty image URL clears the banner. Reset runs the same binding.
            if(StringUtil.isEmpty(url)){
                bannerImage.setImageDrawable(null);
                return;
            }
            // The stored value goes through ApiClient.toGoodBooksUrl before loading, the same
            // conversion SearchBannerHolder applies to its cover.
            ImageLoaderUtil.displayImage(ApiClient.toGoodBooksUrl(url),bannerImage);
        }
    }

    @Override
    protected void resetAdv() {
        bindBanner();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }
}
