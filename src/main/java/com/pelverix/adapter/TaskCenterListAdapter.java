/*
 * Lists task-center entries through MyBaseAdapter. TaskItem, SearchKeyword and AppTask rows share
 * item_tc_list_layout, and all are bound by a TaskListHolder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.TaskListHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.ListItem;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.AppTask;
import com.pelverix.model.SearchKeyword;
import com.pelverix.model.TaskItem;

public class TaskCenterListAdapter extends MyBaseAdapter<ListItem, Void>{

	public TaskCenterListAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onInitViewType() {
		addViewType(TaskItem.class, R.layout.item_tc_list_layout);
		addViewType(SearchKeyword.class, R.layout.item_tc_list_layout);
		addViewType(AppTask.class, R.layout.item_tc_list_layout);
	}

	@Override
	protected AdapterViewHolder<ListItem, Void> onCreateViewHolder(View view, Context context) {
		// One holder serves all three classes, so it receives items typed as ListItem and any
		// difference between them is left to the holder.
		return new TaskListHolder(view, context);
	}

	@Override
	protected void onDestory() {
		
	}

}
