/*
 * Binds a shelf promotion row. initViews looks up the title, image and flag views once. bindItem
 * then reads the item's data, and only when it is a ShelfTag does it fill the title and image and
 * hide the flag; any other data type leaves the views as they were.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;
import app.api.ApiClient;
import ads.ShelfTag;

public class AdvViewHolder extends ItemViewHolderV3 {
    public AdvViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    private TextView titleView;
    private ImageView imageView;
    private View flagView;

    @Override
    protected void initViews(View convertView) {
        titleView = (TextView) findView(R.id.item_bs_adv_title);
        imageView = (ImageView) findView(R.id.item_bs_adv_yy_img);
        flagView = findView(R.id.item_bs_adv_flag);
    }

    @Override
    protected void bindItem() {
        Object extObj = getItem().getData();
        if (extObj instanceof ShelfTag) {
            ShelfTag shelfTag = (ShelfTag) extObj;
            // INVISIBLE rather than GONE keeps the flag's space in the layout, so the row's
            // geometry does not change.
            flagView.setVisibility(View.INVISIBLE);
            String description = shelfTag.getTitle();
            titleView.setText(StringUtil.isEmpty(description) ? "今日免费" : description);
            String img = shelfTag.getImageUrl();
            // An empty image path shows a bundled placeholder drawable; otherwise the path goes
            // through ApiClient.toGoodBooksUrl and is handed to the image loader.
            if (StringUtil.isEmpty(img)) {
                imageView.setImageResource(R.drawable.bs_zhan_wei_free);
            } else {
                ImageLoaderUtil.displayImageWithDefault(ApiClient.toGoodBooksUrl(img), imageView);
            }
        }
    }

    @Override
    protected void onItemRecycle() {

    }

    @Override
    protected void refreshItem() {

    }
}
