/*
 * Supplies rows for a reading-settings list by pairing each data class with a row layout and a
 * holder. onRegisterViewTypes declares the class-to-layout pairs, and onCreateItemHolder picks a
 * holder by testing the row's data with instanceof. getView wraps the inherited row building so
 * that newly made rows get the theme.
 */
package com.pelverix.adapter;

import app.ui.holder.ReadRightTextHolder;
import app.ui.holder.ReadSettingHolder;
import app.ui.holder.ReadToggleHolder;
import app.ui.holder.DividerHolder;
import app.ui.holder.SpacerHolder3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.core.ThemeManager;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.ChoiceItem;
import com.pelverix.model.AdItem;
import com.pelverix.model.BlankItem;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.ToggleItem;

public class ReadSettingItemAdapter extends NewBaseViewAdapter{

	public ReadSettingItemAdapter(Context mCtx) {
		super(mCtx);
	}
	
	@Override
	protected void onDestroyAdapter() {
	}

	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		if(data instanceof AdItem){
			return new SpacerHolder3(view, context);
		}
		else if(data instanceof BlankItem){
			return new DividerHolder(view, context);
		}
		else if(data instanceof ToggleItem){
			return new ReadToggleHolder(view, context);
		}
		else if(data instanceof ChoiceItem){
			return new ReadSettingHolder(view, context);
		}
		return new ReadRightTextHolder(view, context);
	}

	@Override
	protected void onRegisterViewTypes() {
		registerViewType(ListItemModel.class, R.layout.item_read_setting);
		registerViewType(AdItem.class, R.layout.item_read_setting_b);
		registerViewType(BlankItem.class, R.layout.item_read_setting_l);
		registerViewType(ToggleItem.class, R.layout.item_read_setting_toggle);
		registerViewType(ChoiceItem.class, R.layout.item_read_setting_cb);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This is recorded before calling super so the theme step below can tell whether the row
		// was reused or built fresh.
		boolean newV=convertView==null;
		View view= super.getView(position, convertView, parent);
		// only freshly inflated rows need the current theme applied
		if(newV)ThemeManager.getInstance().applyTheme(view);
		return view;
	}

}
