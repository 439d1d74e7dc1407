/*
 * Shows a SearchCommItem as a title and an icon with corners rounded by 2 dp; an empty icon string
 * sets the horizontal default drawable directly instead of calling the image loader. renderAdv
 * ignores any other data type.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.SearchCommItem;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.widget.RoundImageView;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import commonutil.StringUtil;

public class SearchCommHolder extends AdvBaseViewHolder {

    private TextView titleView;
    private RoundImageView iconView;

    public SearchCommHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        titleView = (TextView) findViewById(R.id.item_search_fg_comm_title_tv);
        iconView = (RoundImageView) findViewById(R.id.item_search_fg_comm_icon);
        iconView.setBorderRadius(DensityUtil.dip2px(getContext(), 2));
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void renderAdv() {
        if (getAdvPos().getData() instanceof SearchCommItem) {
            SearchCommItem item = (SearchCommItem) getAdvPos().getData();
            titleView.setText(item.getTitle());
            String icon = item.getIcon();
            // Setting the drawable in the empty case also replaces any icon left from the item
            // this reused view showed before.
            if (StringUtil.isNotEmpty(icon)) {
                ImageLoaderUtil.displayImageWithDefault(icon, iconView);
            } else {
                iconView.setImageResource(R.drawable.ic_book_default_hor);
            }
        }
    }

    @Override
    protected void releaseResources() {
        renderAdv();
    }

    @Override
    protected void onDestroy() {

    }
}
