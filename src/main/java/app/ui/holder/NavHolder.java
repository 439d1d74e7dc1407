/*
 * Shows a navigation entry's name and icon when the data is a NavigationItem. The icon can come
 * from a URL, a local resource or both. renderAdv sets the name first and then the icon.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.NavigationItem;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class NavHolder extends AdvBaseViewHolder {

    private ImageView iconView;
    private TextView descView;

    public NavHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void initView(View parentView) {
        iconView = (ImageView) findViewById(R.id.item_community_hp_nav_icon);
        descView = (TextView) findViewById(R.id.item_community_hp_nav_desc);
    }

    @Override
    protected void releaseResources() {
        // Re-applies only the name; the icon is left as it is.
        bindName();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void renderAdv() {
        bindName();
        bindIcon();
    }

    private void bindName() {
        if (getAdvPos().getData() instanceof NavigationItem) {
            NavigationItem item = (NavigationItem) getAdvPos().getData();
            descView.setText(item.getName());
        }
    }

    private void bindIcon() {
        if (getAdvPos().getData() instanceof NavigationItem) {
            NavigationItem item = (NavigationItem) getAdvPos().getData();
            // A non-empty URL starts a load through ImageLoaderUtil using its default image.
            if (StringUtil.isNotEmpty(item.getImg())) {
                ImageLoaderUtil.displayImageWithDefault(item.getImg(), iconView);
            }
            // A resource id of -1 means there is no local icon. Any other value is set on the view
            // directly, after the URL load has been started.
            if (item.getResId() != -1) {
                iconView.setImageResource(item.getResId());
            }
        }
    }

}
