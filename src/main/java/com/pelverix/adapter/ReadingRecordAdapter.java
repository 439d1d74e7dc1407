/*
 * Shows a recycler list of recently read books, giving each RecentBook the item_reading_record
 * layout and binding it through a ReadingHistoryHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.ReadingHistoryHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.RecentBook;

public class ReadingRecordAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder>{

	public ReadingRecordAdapter(Context mCtx) {
		super(mCtx);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRegisterViewTypes() {
		registerViewType(RecentBook.class, R.layout.item_reading_record);
	}

	@Override
	protected AdvBaseViewHolder onCreateItemHolder(View view, Context context, int type) {
		// Only one class is registered, so the type argument is not needed to choose the holder.
		return new ReadingHistoryHolder(view, context);
	}

	@Override
	protected void onDestroyAdapter() {
	}
}
