/*
 * Binds a PayTypeItem to a row showing its label and icon; a full bind and a refresh run the same
 * bindPayType pass, and the other hooks are empty.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.PayTypeItem;
import commonutil.StringUtil;
import com.yc.mxxs.R;

public class PayTypeHolder  extends AdapterViewHolder<PayTypeItem,ToggleStateHolder> {

    ImageView iconView;

    TextView textView;

    public PayTypeHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View root) {
        this.iconView = (ImageView) find(R.id.item_pay_type_iv);
        this.textView = (TextView) find(R.id.item_pay_type_tv);
    }
    @Override
    protected void onBindItem() {
        bindPayType();
    }

    private void bindPayType() {
        try {
            PayTypeItem data = getItem().getData();
            String t=data.getText();
            // An empty label sets an empty string instead of skipping, so a reused row never shows
            // another item's text.
            if (StringUtil.isNotEmpty(t))
            {
                this.textView.setText(t);
            }else {
                this.textView.setText("");
            }
            // The icon is set only for a resource id above zero; zero leaves whatever image the
            // view already had.
            if (data.getIcon()>0)
            {
                this.iconView.setImageResource(data.getIcon());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindPayType();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {

    }

}
