/*
 * Shows one VIP recharge option from the VipRechargeItem at its position: level name, current
 * price, and the old price only when it differs.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.VipRechargeItem;
import com.yc.mxxs.R;

public class OpenVipHolder extends AdvBaseView {

    TextView termTv;

    TextView costTv;

    TextView currCostTv;

    public OpenVipHolder(View originView, Context context) {
        super(originView, context);
    }

    @Override
    protected void initView(View originView) {
        termTv = (TextView) findViewById(R.id.item_open_vip_list_term);
        costTv = (TextView) findViewById(R.id.item_open_vip_list_cost);
        currCostTv = (TextView) findViewById(R.id.item_open_vip_list_curr_cost);
    }

    @Override
    protected void renderAdv() {

        VipRechargeItem vipItem = (VipRechargeItem) getAdvPos().getData();

        if (vipItem == null) return;

        this.termTv.setText(vipItem.getLevelName());

        // The int casts drop any fraction, so prices compare and print as whole yuan: 19.9 becomes
        // 19, and 30.5 against 30 hides the old price.
        int OldCost = (int) vipItem.getOldPrice();

        int discountCost = (int) vipItem.getNewPrice();

        String discountCostStr = discountCost + "元";

        currCostTv.setText(discountCostStr);

        if (OldCost != discountCost) {
            String OldCostStr = OldCost + "元";
            costTv.setText(OldCostStr);
            costTv.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the old price's space, so the layout does not shift
            // between rows.
            costTv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }

}
