/*
 * Shows PhotoItem entries with item_picture_selector_layout, the only registered type. Every view
 * is bound by PictureSelectorHolder whatever the position.
 */
package com.pelverix.adapter;

import app.ui.holder.PictureSelectorHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.PhotoItem;

public class PictureSelectorAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {

    @Override
    protected void onInitViewType() {
        addViewType(PhotoItem.class, R.layout.item_picture_selector_layout);
    }

    /**
     * Left empty because there is no state to release.
     */
    @Override
    protected void onDestroy() {

    }

    public PictureSelectorAdapter(Context context) {
        super(context);
    }

    @Override
    protected AdvBaseViewHolder onCreateViewHolder(View convertView, Context context, int position) {
        return new PictureSelectorHolder(convertView,context);
    }

}
