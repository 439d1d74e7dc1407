/*
 * Binds a settings choice row from a ChoiceItem, showing its title and a check icon when the item
 * is checked. A checked row also gets a highlight title colour that depends on the "night" theme.
 * resetAdv simply binds again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.core.ThemeManager;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.ChoiceItem;
import com.yc.mxxs.R;

public class ReadSettingHolder extends AdvBaseView{

    private TextView titleText;

    private ImageView checkIcon;

    public ReadSettingHolder(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void initView(View convertView) {
        titleText=(TextView)findViewById(R.id.item_read_setting_title);
        checkIcon=(ImageView)findViewById(R.id.item_read_setting_right_check);
    }

    @Override
    protected void renderAdv() {
        // The data must be a ChoiceItem. Any other type makes the cast throw.
        ChoiceItem choiceItem=(ChoiceItem)getAdvPos().getData();
        titleText.setText(choiceItem.getItemTitle());
        // The plain title colour is set first, so a recycled row that was checked goes back to it
        // when the new item is unchecked.
        titleText.setTextColor(getContext().getResources().getColor(R.color.col_353C46));
        if(choiceItem.isCheck()==true){
            checkIcon.setVisibility(View.VISIBLE);
            if (ThemeManager.getInstance().getCurrentTheme().equals("night")) {
                titleText.setTextColor(getContext().getResources().getColor(R.color.col_2f4a74));
            }else{
                titleText.setTextColor(getContext().getResources().getColor(R.color.col_529bff));
            }

        }else{
            // GONE removes the icon's space entirely, unlike INVISIBLE.
            checkIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void releaseResources() {

    }
}
