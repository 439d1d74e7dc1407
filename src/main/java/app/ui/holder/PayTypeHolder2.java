/*
 * Binds a payment-type row from a PayTypeItem, setting its label and icon. Both the first bind and
 * later refreshes run bindPayType, and the other lifecycle hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.PayTypeItem;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class PayTypeHolder2 extends AdapterViewHolder<PayTypeItem, ToggleStateHolder> {

    TextView payText;

    ImageView payIcon;

    public PayTypeHolder2(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void onInitViews(View rootView) {
        this.payIcon = (ImageView) find(R.id.item_pay_type_iv);
        this.payText = (TextView) find(R.id.item_pay_type_tv);
    }

    @Override
    protected void onBindItem() {
        bindPayType();
    }

    @Override
    protected void onRefreshView() {
        bindPayType();
    }

    private void bindPayType(){
        try {
            PayTypeItem theBookItem=getItem().getData();
            String payTypeStr = theBookItem.getText();
            // Empty or missing text clears the label, so a recycled row never keeps another item's
            // text.
            if (StringUtil.isNotEmpty(payTypeStr)) {
                this.payText.setText(payTypeStr);
            } else {
                this.payText.setText("");
            }
            // An icon id of zero or less leaves the image as it was.
            if (theBookItem.getIcon() > 0) {
                this.payIcon.setImageResource(theBookItem.getIcon());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onResetViews() {
    }
}
