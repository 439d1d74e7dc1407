/*
 * Shows VipRechargeItem rows with the item_open_vip_list layout. createItemView wraps every row
 * view in an OpenVipHolder and ignores the position and item it is given.
 */
package com.pelverix.adapter;

import app.ui.holder.OpenVipHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.VipRechargeItem;

public class OpenVipAdapter extends NewBaseViewAdapter {
    public OpenVipAdapter(Context context) {
        super(context);
    }

    @Override
    protected AdvBaseView createItemView(View convertView, Context context, int position, Object obj) {
        return new OpenVipHolder(convertView, context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(VipRechargeItem.class, R.layout.item_open_vip_list);
    }

    /**
     * Left empty because the adapter holds no fields of its own to release.
     */
    @Override
    protected void onDestroy() {

    }

}
