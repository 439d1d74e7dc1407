/*
 * Shows the title of a ListItem2 in one TextView, and resetAdv simply runs renderAdv again so a
 * reset shows the same title.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.ListItem2;
import com.yc.mxxs.R;

import commonutil.DensityUtil;

public class SelfCheckHolder extends AdvBaseView {

    TextView titleView;

    public SelfCheckHolder(View convertView, Context context) {
        super(convertView, context);
    }

    private static int margin = 0;

    @Override
    protected void initView(View convertView) {
        titleView = (TextView) findViewById(R.id.item_self_check_tv);
    }

    @Override
    protected void renderAdv() {
        if (margin == 0) {
            margin = DensityUtil.dip2px(getContext(), 10);
        }
        // No type check: bound data other than a ListItem2 throws ClassCastException, and null
        // data throws NullPointerException at getTitle.
        ListItem2 object = (ListItem2) getAdvPos().getData();
        this.titleView.setText(object.getTitle());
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
