/*
 * Shows a TextSettingItem's title in a single TextView, and resetAdv simply renders again with the
 * same data.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.TextSettingItem;
import com.yc.mxxs.R;

public class SettingTitleHolder extends AdvBaseView {

    private TextView titleView;

    public SettingTitleHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        titleView = (TextView) findViewById(R.id.item_setting_title);
    }

    @Override
    protected void renderAdv() {
        // The cast is unchecked, so the bound data must be a TextSettingItem or binding throws
        // ClassCastException.
        TextSettingItem item = (TextSettingItem) getAdvPos().getData();
        this.titleView.setText(item.getItemTitle());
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
