/*
 * Binds a settings row with a title and an on/off toggle from a ToggleItem. Changes the user makes
 * are written back into that item and reported through the position object. renderAdv sets the
 * toggle without firing the listener, so only user changes reach onCheckedChanged.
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

public class ReadToggleHolder extends AdvBaseView implements CompoundButton.OnCheckedChangeListener{

    private TextView titleText;

    private MyToggleButton toggle;

    public ReadToggleHolder(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void initView(View convertView) {
        titleText=(TextView)findViewById(R.id.item_read_setting_title);
        toggle=(MyToggleButton)findViewById(R.id.item_read_setting_right_toggle);
        // Attached once. The listener is detached while renderAdv sets the checked value.
        toggle.setOnCheckedChangeListener(this);
    }

    @Override
    protected void renderAdv() {
        ToggleItem toggleItem=(ToggleItem)getAdvPos().getData();
        titleText.setText(toggleItem.getItemTitle());
        // Without detaching first, binding a recycled row would run onCheckedChanged, which writes
        // to the model and reports a click the user never made.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(toggleItem.isCheck());
        toggle.setOnCheckedChangeListener(this);
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ToggleItem toggleItem=(ToggleItem)getAdvPos().getData();
        // The model is updated before the position object is notified, so the handler already sees
        // the new value.
        toggleItem.setCheck(isChecked);
        // The holder's position is passed rather than its view type.
        getAdvPos().onItemClick(buttonView,position);
    }

}
