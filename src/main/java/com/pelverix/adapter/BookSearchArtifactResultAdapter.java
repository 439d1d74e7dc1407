/*
 * Declares a RecyclerViewAdapter over ItemViewHolderV3 that passes its Context to the base class.
 * Its overrides of view-type setup, teardown and holder creation register no types and create no
 * holder.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;

public class BookSearchArtifactResultAdapter extends RecyclerViewAdapter<ItemViewHolderV3> {

	public BookSearchArtifactResultAdapter(Context context) {
		super(context);
	}

	@Override
	protected void initViewTypes() {

	}

	@Override
	protected void onDestroy() {

	}

	@Override
	protected ItemViewHolderV3 createHolder(View itemView, Context context, int resId) {
		return null;
	}
}
