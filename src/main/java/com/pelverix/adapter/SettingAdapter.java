/*
 * Supplies rows for a settings list. It registers one layout per setting data class and chooses
 * each row's holder from the class of its data.
 */
package com.pelverix.adapter;

import app.ui.holder.BlankItemHolder;
import app.ui.holder.BlankRowHolder;
import app.ui.holder.SettingReadPointHolder;
import app.ui.holder.SettingTitleHolder;
import app.ui.holder.SettingToggleHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.TextSettingItem;
import com.pelverix.model.SwitchSettingItem;
import com.pelverix.model.AdItem;
import com.pelverix.model.BlankItem;
import com.pelverix.model.ToggleItem;

public class SettingAdapter extends NewBaseViewAdapter{

	public SettingAdapter(Context mCtx) {
		super(mCtx);
	}
	
	@Override
	protected void onDestroyAdapter() {
	}

	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		// The checks run in the order AdItem, BlankItem, ToggleItem, SwitchSettingItem. Anything
		// else, including TextSettingItem, is bound by SettingTitleHolder.
		if(data instanceof AdItem){
			return new BlankItemHolder(view, context);
		}
		else if(data instanceof BlankItem){
			return new BlankRowHolder(view, context);
		}
		else if(data instanceof ToggleItem){
			return new SettingToggleHolder(view, context);
		}
		else if(data instanceof SwitchSettingItem){
			return new SettingReadPointHolder(view, context);
		}
		return new SettingTitleHolder(view, context);
	}

	@Override
	protected void onRegisterViewTypes() {
		// Each class gets its own layout here, so the data class fixes the layout, while the
		// holder is fixed separately by onCreateItemHolder.
		registerViewType(TextSettingItem.class, R.layout.item_setting);
		registerViewType(SwitchSettingItem.class, R.layout.item_setting_with_status);
		registerViewType(ToggleItem.class, R.layout.item_setting_toggle);
		registerViewType(AdItem.class, R.layout.item_setting_line_b);
		registerViewType(BlankItem.class, R.layout.item_setting_line_s);
	}
	
}
