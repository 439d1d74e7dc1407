/*
 * Lists GoldRankUser and BookReward rows together. Both share item_special_book_granted_list2, and
 * both are bound by a SpecialAppreciateHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.SpecialAppreciateHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookReward;
import com.pelverix.model.GoldRankUser;

public class SpecialBookGrantedAdapter extends NewBaseViewAdapter{

	public SpecialBookGrantedAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		registerViewType(GoldRankUser.class, R.layout.item_special_book_granted_list2);
		registerViewType(BookReward.class, R.layout.item_special_book_granted_list2);
	}

	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		// Neither the type nor the data is checked here, so any difference in binding the two
		// classes is left to the holder.
		return new SpecialAppreciateHolder(view, context);
	}
}
