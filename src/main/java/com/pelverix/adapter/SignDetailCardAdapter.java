/*
 * Builds a sign detail list from six model classes, each registered with its own layout, and
 * creates the holder for each row from its numeric view type.
 */
package com.pelverix.adapter;

import app.ui.holder.BlankHolder3;
import app.ui.holder.SignCardListHolder;
import app.ui.holder.SignCardSubHolder;
import app.ui.holder.SignPlaceholderHolder;
import app.ui.holder.SignTaskHolder;
import app.ui.holder.TextHolder;

import android.content.Context;
import android.view.View;

import app.data.Card;

import com.pelverix.R;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;
import com.pelverix.model.MoreItem;
import com.pelverix.model.PlaceholderModel;
import com.pelverix.model.Divider;
import com.pelverix.model.WelfareItem;
import com.pelverix.model.SectionHeader;

public class SignDetailCardAdapter extends RecyclerViewAdapter<ItemViewHolderV3>{

	public SignDetailCardAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		// The switch below pairs case 0 with SectionHeader, 1 with MoreItem and so on up to 5 with
		// Divider. It matches the order of these lines, so the two lists have to change together.
		registerViewType(SectionHeader.class, R.layout.layout_sign_detail_subtitle);
		registerViewType(MoreItem.class, R.layout.layout_sign_detail_more);
		registerViewType(PlaceholderModel.class, R.layout.layout_5dp_divider);
		registerViewType(WelfareItem.class, R.layout.layout_sign_detail_task_item);
		registerViewType(Card.class, R.layout.item_sign_detail_card_list);
		registerViewType(Divider.class, R.layout.layout_sign_detail_s_divider);
	}

	@Override
	protected ItemViewHolderV3 onCreateItemHolder(View view, Context context, int type) {
		// view types follow the registration order above
		switch (type) {
			case 0:
				return new SignCardSubHolder(view, context);
			case 1:
				return new TextHolder(view, context);
			case 2:
				return new SignPlaceholderHolder(view, context);
			case 3:
				return new SignTaskHolder(view,context);
			case 4:
				return new SignCardListHolder(view,context);
			case 5:
				return new BlankHolder3(view,context);

		}
		return null;
	}
}
