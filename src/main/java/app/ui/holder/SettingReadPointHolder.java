/*
 * Shows a SwitchSettingItem's title and a dot view that is visible only while the item reports a
 * reminder; resetAdv reruns renderAdv, so a reset shows the same state.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.SwitchSettingItem;
import com.yc.mxxs.R;

public class SettingReadPointHolder extends AdvBaseView {

    private TextView titleView;
    private View readPointView;

    public SettingReadPointHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        titleView = (TextView) findViewById(R.id.item_setting_title);
        readPointView = findViewById(R.id.item_setting_read_point);
    }

    @Override
    protected void renderAdv() {
        // The cast is unchecked, so the bound data must be a SwitchSettingItem.
        SwitchSettingItem item = (SwitchSettingItem) getAdvPos().getData();
        titleView.setText(item.getItemTitle());
        // GONE rather than INVISIBLE, so no space is kept for the dot when there is no reminder.
        readPointView.setVisibility(item.hasRemind() ? View.VISIBLE : View.GONE);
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
