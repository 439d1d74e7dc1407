/*
 * Renders one VIP recharge option: number of days, current price, a struck-through old price, and
 * a border that marks the selected option. Bind and refresh both run bindPrice, so a change of the
 * VipRechargeState's checked flag shows after a refresh.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.VipRechargeItem;
import com.yc.mxxs.R;

public class VipRechargeHolder extends AdapterViewHolder<VipRechargeItem,VipRechargeState> {

    TextView dayNumView;

    TextView newPriceView;

    TextView oldPriceView;

    View dividerView;

    public VipRechargeHolder(View inflateView, Context context) {
        super(inflateView, context);
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onInitViews(View convertView) {
        dayNumView = (TextView) find(R.id.item_vip_recharge_day_num);
        newPriceView = (TextView) find(R.id.item_vip_recharge_new_price);
        oldPriceView = (TextView) find(R.id.item_vip_recharge_old_price);
        dividerView = find(R.id.item_vip_recharge_line_for_septor);
    }

    @Override
    protected void onBindItem() {
        bindPrice();
    }

    @Override
    protected void onRefreshView() {
        bindPrice();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }

    private void bindPrice(){
        VipRechargeItem item=getItem().getData();
        dayNumView.setText(item.getDayNum()+"天");
        // The int cast drops the fractional part, e.g. a price of 19.9 shows as ￥19.
        newPriceView.setText("￥"+ (int) item.getNewPrice());
        Paint paint= oldPriceView.getPaint();
        // OR-ing the strike-through flag into the current flags keeps the other paint flags and
        // changes nothing when repeated on a reused view.
        paint.setFlags(paint.getFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        oldPriceView.setText(String.valueOf((int) item.getOldPrice()));
        // Equal prices hide both the old price and its divider, leaving only the current price.
        if(item.getOldPrice()==item.getNewPrice()){
            oldPriceView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }else {
            oldPriceView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
        // The state must be non-null; checked picks the selected border drawable for the whole
        // row.
        if((getItem().getState()).isChecked()){
            getRootView().setBackgroundResource(R.drawable.sh_layout_recharge_border_only_selected);
        }else {
            getRootView().setBackgroundResource(R.drawable.sh_layout_recharge_border_only);
        }
    }

}
