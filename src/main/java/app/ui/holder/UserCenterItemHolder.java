/*
 * A user-center row that shows a ListItem2 title and an optional icon, with VIP and tip rows built
 * on top of it. Subclasses call super in initView and renderAdv, then add their own views. Reset
 * just renders again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.ListItem2;
import com.yc.mxxs.R;

import commonutil.DensityUtil;

public class UserCenterItemHolder extends AdvBaseView {


    /**
     * Static, so it is shared by every instance; 0 means 10dp has not yet been converted to
     * pixels.
     */
    private static int dipPadding;

    TextView titleView;

    ImageView iconView;

    public UserCenterItemHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void initView(View rootView) {
        iconView = (ImageView) findViewById(R.id.item_user_center_iv);
        titleView = (TextView) findViewById(R.id.item_user_center_tv);
    }

    @Override
    protected void renderAdv() {
        // The conversion needs a context, so it runs lazily on the first render instead of at
        // class load.
        if (dipPadding == 0) {
            dipPadding = DensityUtil.dip2px(getContext(), 10);
        }
        ListItem2 listItem2 = (ListItem2) getAdvPos().getData();
        titleView.setText(listItem2.getTitle());
        // An image resource of 0 means no icon. The view is left as it is rather than cleared, so
        // a reused view can keep an earlier icon.
        if (listItem2.getImgResId() != 0) {
            iconView.setImageResource(listItem2.getImgResId());
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }



}
