/*
 * Renders SearchKeyword items in a RecyclerView through NewRecyclerViewAdapter. The keyword class
 * is registered with item_global_list_layout, onCreateHolder returns a GlobalTitleHolder for every
 * view type, and onDestroy does no cleanup.
 */
package com.pelverix.adapter;

import app.ui.holder.GlobalTitleHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.SearchKeyword;

public class GlobalListAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {


    public GlobalListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        add(SearchKeyword.class,R.layout.item_global_list_layout);
    }

    @Override
    protected AdvBaseViewHolder onCreateHolder(View convertView, Context context, int viewType) {
        return new GlobalTitleHolder(convertView, context);
    }

    @Override
    protected void onDestroy() {

    }

}
