/*
 * Shows ExpiringBookGroup items as item_vip_zone_card1 cards, creating each holder through
 * createHolder, which returns a VipZoneSectionHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.VipZoneSectionHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.ExpiringBookGroup;

public  class VIPZoneAdapter extends NewRecyclerViewAdapter {

    public VIPZoneAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    protected void onInitViewType() {
        addViewType(ExpiringBookGroup.class,R.layout.item_vip_zone_card1);
    }

    @Override
    protected AdvBaseViewHolder onCreateViewHolder(View convertView, Context context, int layoutID) {
        // Routing through createHolder lets a subclass swap in a VipZoneSectionHolder subtype.
        return createHolder(convertView,context,layoutID);
    }

    @Override
    protected void onDestroy() {

    }

    /**
     * layoutID is ignored because only one layout is registered.
     */
    protected VipZoneSectionHolder createHolder(View convertView, Context context, int layoutID) {
        return new VipZoneSectionHolder(convertView,context);
    }
}
