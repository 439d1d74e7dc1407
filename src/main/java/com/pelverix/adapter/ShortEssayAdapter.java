/*
 * Shows a recycler list of short essays, each wrapped in a ListItemWrapper whose item view type
 * picks the layout. onCreateItemHolder passes the view type to createHolderByType to get the
 * matching holder. The add methods wrap essays into adapter items, and getItemData unwraps them.
 */
package com.pelverix.adapter;

import app.ui.holder.GenericHolder;
import app.ui.holder.ShortEssayHolder;
import app.ui.holder.ShortEssayTypedHolder;
import essay.Essay;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;
import com.pelverix.model.ListItemWrapper;

import java.util.Set;

public class ShortEssayAdapter<U> extends RecyclerViewAdapter {

	@Override
	protected ItemViewHolderV3 onCreateItemHolder(View view, Context context, int type) {
		// createHolder is protected, so a subclass can change how holders are built without
		// overriding this method.
		return createHolder(view, context, type);
	}

	public ShortEssayAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onDestroyAdapter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		registerViewType(ListItemWrapper.class, R.layout.item_short_essay_list_3);
		registerViewType(ListItemWrapper.class, R.layout.item_short_essay_list_1);
	}

	protected GenericHolder createHolder(View view, Context context, int type) {
		return createHolderByType(view, context, type);
	}

	@Override
	protected int getItemLayoutId(Object data, Set viewTypeNums) {
		int viewTyep = ((ListItemWrapper) data).getItemViewType();
		// Example: a wrapper reporting 1 gets item_short_essay_list_1, and one reporting 0 gets
		// item_short_essay_list_3. Any other value is left to the base lookup.
		if (viewTyep == 0) {
			return R.layout.item_short_essay_list_3;
		}else if (viewTyep == 1) {
			return R.layout.item_short_essay_list_1;
		}
		return super.getItemLayoutId(data, viewTypeNums);
	}

	GenericHolder createHolderByType(View view, Context context, int viewType) {
		GenericHolder holder;
		// A viewType other than 0 or 1 throws IllegalArgumentException, so a third layout would
		// need a matching branch here.
		if (viewType == 0) {
			holder = new ShortEssayTypedHolder(view, context);
		}else if (viewType == 1) {
			holder = new ShortEssayHolder(view, context);
		}else {
			throw new IllegalArgumentException("ShortEssayListHolderBase : can not find holder viewType = " + viewType);
		}
		return holder;
	}

	@SuppressWarnings("unchecked")
	public void addItemAt(int index, ListItemWrapper model) {
		// Hands the model to the base insert with a null third argument. addItem below instead
		// builds the AdapterItem itself and appends it.
		super.insertItem(index, model, null);
	}

	@SuppressWarnings("unchecked")
	public void addItem(ListItemWrapper model) {
		super.appendItem(new AdapterItem(model, null));
	}

	@SuppressWarnings("unchecked")
	public Essay getItemData(int pos) {
		AdapterItem item = super.getAdapterItem(pos);
		// Returns null when the base finds no item at pos. Otherwise it unwraps the
		// ListItemWrapper and returns the Essay it carries.
		if (item == null) {
			return null;
		}
		ListItemWrapper<Essay> wrapper = (ListItemWrapper<Essay>) item.getData();
		return wrapper.getData();
	}

}
