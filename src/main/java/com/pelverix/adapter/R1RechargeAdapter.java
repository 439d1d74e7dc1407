/*
 * Shows each RechargeItem in one of two layouts. getItemLayoutId picks item_recharge_r1_style2
 * when the item converts to OrderType.Card and item_recharge_r1 otherwise. onCreateViewHolder
 * builds RechargeCardHolder for position 1, the second registered layout, and RechargeGoldHolder
 * for any other value.
 */
package com.pelverix.adapter;

import app.ui.holder.RechargeCardHolder;
import app.ui.holder.RechargeGoldHolder;
import order.OrderType;
import recharge.RechargeItem;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;

import java.util.Set;

public class R1RechargeAdapter extends RecyclerViewAdapter<ItemViewHolderV3> {
    public R1RechargeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        // RechargeItem is registered once per layout, so getItemLayoutId may return either one.
        this.addViewType(RechargeItem.class, R.layout.item_recharge_r1);
        this.addViewType(RechargeItem.class, R.layout.item_recharge_r1_style2);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected ItemViewHolderV3 onCreateViewHolder(View convertView, Context context, int position) {
        if (position == 1) {
            return new RechargeCardHolder(convertView, context);
        }
        return new RechargeGoldHolder(convertView, context);

    }

    @Override
    protected int getItemLayoutId(Object bean, Set<Integer> itemType) {
        RechargeItem item = (RechargeItem) bean;
        // A null item skips the conversion and gets the default layout. A model that is not a
        // RechargeItem throws at the cast.
        if (item != null) {
            OrderType rc2Type = item.toRc2OrderType();
            if (rc2Type == OrderType.Card) {
                return R.layout.item_recharge_r1_style2;
            }
        }
        return R.layout.item_recharge_r1;
    }

}
