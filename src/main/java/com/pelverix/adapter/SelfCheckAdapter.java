/*
 * Builds user-center rows from ListItem2 objects, where the item type selects both the layout and
 * the holder. All six layouts are registered under ListItem2, getItemLayoutId maps each type to
 * one layout, and onCreateItemHolder maps the same types to holders. The two mappings have to be
 * changed together whenever a type is added.
 */
package com.pelverix.adapter;

import app.ui.holder.ExtraSpaceHolder;
import app.ui.holder.SelfCheckHolder;
import app.ui.holder.UserCenterTipsHolder;
import app.ui.holder.VipButtonHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.ListItem2;

import java.util.Set;

public class SelfCheckAdapter extends NewBaseViewAdapter{

	public SelfCheckAdapter(Context mCtx) {
		super(mCtx);
	}
	
	@Override
	protected void onDestroyAdapter() {
	}

	@Override
	protected AdvBaseView onCreateItemHolder(View view, Context context, int type, Object data) {
		// The three spacer types, empty_line, empty_line_max and empty_item, have separate layouts
		// but share ExtraSpaceHolder, so they differ only in layout and not in binding.
		if(data instanceof ListItem2){
			ListItem2 item=(ListItem2)data;
			if(item.getItemType()== ListItem2.ItemType.vip){
				return new VipButtonHolder(view,context);

			}else if(item.getItemType()== ListItem2.ItemType.normal){
				return new SelfCheckHolder(view,context);
			}else if(item.getItemType()== ListItem2.ItemType.empty_line
					||item.getItemType()== ListItem2.ItemType.empty_line_max
					||item.getItemType()== ListItem2.ItemType.empty_item
					){
				return new ExtraSpaceHolder(view,context);
			}
			else if(item.getItemType()== ListItem2.ItemType.task_center){
				return new UserCenterTipsHolder(view,context);
			}
		}
		return null;
	}

	@Override
	protected void onRegisterViewTypes() {
		registerViewType(ListItem2.class, R.layout.item_user_center_vip);
		registerViewType(ListItem2.class, R.layout.item_self_check_normal);
		registerViewType(ListItem2.class, R.layout.item_user_center_empty);
		registerViewType(ListItem2.class, R.layout.item_user_center_empty_max);
		registerViewType(ListItem2.class, R.layout.item_user_center_task);
		registerViewType(ListItem2.class, R.layout.item_user_center_empty_item);
	}
	
	@Override
	protected int getItemLayoutId(Object data, Set<Integer> viewTypeNums) {
		// Types are compared by identity in a fixed chain. A ListItem2 whose type is not one of
		// the six listed, or data of another class, goes to the base lookup. Example: an item of
		// type empty_line_max gets item_user_center_empty_max.
		if(data instanceof ListItem2){
			ListItem2 item=(ListItem2)data;
			if(item.getItemType()== ListItem2.ItemType.vip){
				return R.layout.item_user_center_vip;
			}else if(item.getItemType()== ListItem2.ItemType.normal){
				return R.layout.item_self_check_normal;
			}else if(item.getItemType()== ListItem2.ItemType.empty_line){
				return R.layout.item_user_center_empty;
			}else if(item.getItemType()== ListItem2.ItemType.empty_line_max){
				return R.layout.item_user_center_empty_max;
			}
			else if(item.getItemType()== ListItem2.ItemType.task_center){
				return R.layout.item_user_center_task;
			}
			else if(item.getItemType()== ListItem2.ItemType.empty_item){
				return R.layout.item_user_center_empty_item;
			}
		}
		return super.getItemLayoutId(data, viewTypeNums);
	}
	
}
