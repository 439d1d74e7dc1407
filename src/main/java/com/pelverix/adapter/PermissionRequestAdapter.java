/*
 * Lays out SearchKeyword items with item_permission_request_layout, since that is the only
 * registered type. Every view gets a PermissionRequestHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.PermissionRequestHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.SearchKeyword;

public class PermissionRequestAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {

    @Override
    protected void onInitViewType() {
        addViewType(SearchKeyword.class, R.layout.item_permission_request_layout);
    }

    @Override
    protected void onDestroy() {

    }

    public PermissionRequestAdapter(Context context) {
        super(context);
    }

    /**
     * The position argument is ignored because only one type is registered.
     */
    @Override
    protected AdvBaseViewHolder onCreateViewHolder(View convertView, Context context, int position) {
        return new PermissionRequestHolder(convertView,context);
    }

}
