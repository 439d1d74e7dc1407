/*
 * Shows search result cards in a recycler view, where every row is a ContentCard that can use one
 * of two layouts. Both layouts are registered for ContentCard, and getItemLayoutId picks one per
 * card from its type. A single SearchCardHolder is created for either layout.
 */
package com.pelverix.adapter;

import app.ui.holder.SearchCardHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.ContentCard;

import java.util.Set;

public class SearchFragmentCardAdapter extends NewRecyclerViewAdapter{

	public SearchFragmentCardAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		registerViewType(ContentCard.class, R.layout.item_search_fg_card_long_layout);
		registerViewType(ContentCard.class, R.layout.item_search_fg_card_short_layout);
	}

	@Override
	protected int getItemLayoutId(Object data, Set viewTypeNums, int dataPosition) {
		// Example: a card whose getType() is 1 gets the short layout, and any other value, such as
		// 0 or 2, gets the long one. Data that is not a ContentCard goes to the base lookup.
		if(data instanceof ContentCard){
			// cards of type 1 use the short layout
			if(((ContentCard)data).getType()==1){
				return R.layout.item_search_fg_card_short_layout;
			}else{
				return R.layout.item_search_fg_card_long_layout;
			}
		}
		return super.getItemLayoutId(data, viewTypeNums, dataPosition);
	}

	@Override
	protected AdvBaseViewHolder onCreateItemHolder(View view, Context context, int type) {
		return new SearchCardHolder(view, context);
	}
	
	

}
