/*
 * Shows NavigationItem entries with the item_community_hp_post layout, binding each row with a
 * CardHolder. createHolder delegates to createViewHolder, which returns the concrete type, so a
 * subclass can override that method alone to supply another CardHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.CardHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.NavigationItem;

public class CommunityHomePagePostAdapter extends NewRecyclerViewAdapter {

    public CommunityHomePagePostAdapter(Context context){
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(NavigationItem.class, R.layout.item_community_hp_post);
    }

    protected CardHolder createViewHolder(View itemView, Context context, int resId) {
        return new CardHolder(itemView, context);
    }

    @Override
    protected AdvBaseViewHolder createHolder(View itemView, Context context, int resId) {
        return createViewHolder(itemView, context, resId);
    }

    @Override
    protected void onDestroy() {

    }
}
