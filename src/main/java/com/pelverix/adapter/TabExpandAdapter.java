/*
 * Shows a set of selectable category tabs in a recycler view. Each AdapterItem carries a Category
 * as its data and an ExpandState as its state. bindHolder sets the item on the holder and wires a
 * click that reports back through the item's own state-change listener. The holder's onBindItem
 * paints the tab as selected or unselected from that state.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import feed.Category;

import com.pelverix.ah3.RecyclerViewAdapter;
import com.pelverix.ah3.RecyclerViewHolder;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.util.SkinColors;

public class TabExpandAdapter extends RecyclerViewAdapter<RecyclerView.ViewHolder> {
	/**
	 * Kept so onCreateHolder can inflate rows with LayoutInflater.
	 */
	Context context;
	int position = 1;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
		// The cast holds because onCreateViewHolder only ever creates TabExpandViewHolder.
		bindHolder((TabExpandViewHolder) holder, index);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return onCreateHolder(parent, viewType);
	}

	public TabExpandAdapter(Context context) {
		super(context);
		this.context = context;
	}

	public TabExpandViewHolder onCreateHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_tab_expand, null, false);
		TabExpandViewHolder holder = new TabExpandViewHolder(view, context);
		// initViews is called before the holder is returned, so titleView is looked up ahead of
		// any bind.
		holder.initViews();
		return holder;
	}

	public void bindHolder(final TabExpandViewHolder holder, final int index) {
		final AdapterItem item = getItem(index);
		holder.setItem(item);
		// A fresh listener is set on every bind and replaces the one on a reused row. Clicks then
		// report the item and index from the latest bind. The item must carry a state-change
		// listener, since it is called without a null check.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.getOnAdapterItemStateChangeListener().onStateChanged(item, holder.getRootView(), index);
			}
		});
	}

	/**
	 * Per-item selection flag that onBindItem reads to choose the tab's colors.
	 */
	public static class ExpandState {
		private boolean selected;

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
	public class TabExpandViewHolder extends RecyclerViewHolder<Category, TabExpandAdapter.ExpandState> {
		TextView titleView;

		public TabExpandViewHolder(View itemView, Context myContext) {
			super(itemView, myContext);

		}

		@Override
		protected void onInitViews(View rootView) {
			titleView = (TextView) rootView.findViewById(R.id.tv_tab_title);
		}

		@Override
		protected void onBindItem() {
		Category category = getItem().getData();
		titleView.setText(category.getName());
		// Selected tabs get the skin color resource as background with white text. Unselected tabs
		// get the normal drawable and a fixed dark text color.
		if(getItem().getState().isSelected()){
			int colorId = SkinColors.getColor("skin_sh_tab_expand_btn_bg_sel");
			titleView.setBackgroundResource(colorId);
			titleView.setTextColor(getMyContext().getResources().getColor(R.color.white));
		}else {
			titleView.setBackgroundResource(R.drawable.sh_tab_expand_btn_bg_nor);
			titleView.setTextColor(getMyContext().getResources().getColor(R.color.col_353C46));
		}
		}

		@Override
		protected void onRecycleItem() {

		}

		@Override
		protected void onDestroy() {

		}

		@Override
		protected void onRefreshView() {

		}

		@Override
		public void onScrollStateChanged(ViewGroup recyclerView, int newState) {

		}

		@Override
		public void onScroll(ViewGroup recyclerView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	}
}
