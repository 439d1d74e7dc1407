/*
 * Shows NavigationItem entries in a RecyclerView with the item_community_hp_nav layout.
 * createHolder delegates to createViewHolder, which builds a NavHolder and returns the concrete
 * type, so a subclass can override that method alone to change the holder.
 */
package com.pelverix.adapter;

import app.ui.holder.NavHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.NavigationItem;

public class CommunityHomePageNavAdapter extends NewRecyclerViewAdapter {

    public CommunityHomePageNavAdapter(Context context){
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(NavigationItem.class, R.layout.item_community_hp_nav);
    }

    protected NavHolder createViewHolder(View itemView, Context context, int resId) {
        return new NavHolder(itemView, context);
    }

    @Override
    protected AdvBaseViewHolder createHolder(View itemView, Context context, int resId) {
        return createViewHolder(itemView, context, resId);
    }

    @Override
    protected void onDestroy() {

    }
}
