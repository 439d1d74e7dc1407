/*
 * Binds a settings row made of a title and a right-hand text, both taken from a ListItemModel. The
 * right text can carry a custom colour. initView records the layout's original right-text colours
 * once, and renderAdv restores them whenever an item gives no colour. resetAdv simply binds again.
 */
package app.ui.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.ListItemModel;
import com.yc.mxxs.R;

public class ReadRightTextHolder extends AdvBaseView implements View.OnClickListener {

    private TextView titleText;

    private TextView rightText;

    private ColorStateList defaultRightTextColors;


    public ReadRightTextHolder(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void initView(View convertView) {
        titleText = (TextView) findViewById(R.id.item_read_setting_title);
        rightText = (TextView) findViewById(R.id.item_read_setting_right_tv);
        // The colours are captured before any item sets a custom colour, so this always holds the
        // layout's own colours.
        defaultRightTextColors = rightText.getTextColors();
    }

    @Override
    protected void renderAdv() {
        ListItemModel listItemModel = (ListItemModel) getAdvPos().getData();
        if (listItemModel == null) {
            // With null data the row is left as it was, including any earlier item's text.
            return;
        } else {
            titleText.setText(listItemModel.getItemTitle());
            // The title colour is reset on every bind.
            titleText.setTextColor(getContext().getResources().getColor(R.color.col_353C46));
            rightText.setText(listItemModel.getRightTv());
            int rightTextColor = listItemModel.getRightTvColor();
            // Zero means no custom colour. The right text then uses the layout's default colour.
            if(rightTextColor!=0){
                rightText.setTextColor(rightTextColor);
            } else {
                rightText.setTextColor(defaultRightTextColors);
            }
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onClick(View v) {

    }
}
