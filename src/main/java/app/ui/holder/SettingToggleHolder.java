/*
 * Binds a ToggleItem to a title and a toggle switch and writes user changes back: the holder
 * listens to its own switch, copies each new state into the bound item, and dispatches a click
 * with the holder's position so outside code can act on it.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.ToggleItem;
import com.pelverix.widget.MyToggleButton;
import com.yc.mxxs.R;

public class SettingToggleHolder extends AdvBaseView implements CompoundButton.OnCheckedChangeListener {

    private TextView titleView;
    private MyToggleButton toggle;

    public SettingToggleHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        titleView = (TextView) findViewById(R.id.item_setting_title);
        toggle = (MyToggleButton) findViewById(R.id.item_setting_right_toggle);
        // The holder is its own listener; it is detached briefly while an item is bound.
        toggle.setOnCheckedChangeListener(this);
    }

    @Override
    protected void renderAdv() {
        ToggleItem item = (ToggleItem) getAdvPos().getData();
        this.titleView.setText(item.getItemTitle());
        // Without removing the listener, setChecked here would call onCheckedChanged, writing the
        // value back and dispatching a click the user never made.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(item.isCheck());
        toggle.setOnCheckedChangeListener(this);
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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the item bound now, so a reused view updates its current item; the state is stored
        // before the click is dispatched, so handlers see the new value.
        ToggleItem item = (ToggleItem) getAdvPos().getData();
        item.setCheck(isChecked);
        getAdvPos().dispatchClick(buttonView, position);
    }
}
