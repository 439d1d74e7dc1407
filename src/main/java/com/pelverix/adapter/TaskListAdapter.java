/*
 * Lists Task objects with the item_act_main_task_list layout and binds each through a
 * DownloadTaskHolder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.DownloadTaskHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.task.Task;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;

public class TaskListAdapter extends MyBaseAdapter<Task,Void>{

	public TaskListAdapter(Context mCtx) {
		super(mCtx);
	}

	@Override
	protected void onInitViewType() {
		addViewType(Task.class, R.layout.item_act_main_task_list);
	}

	@Override
	protected AdapterViewHolder<Task, Void> onCreateViewHolder(View view, Context context) {
		// Every row is a Task, so a single holder class covers all of them.
		return new DownloadTaskHolder(view, context);
	}

	@Override
	protected void onDestory() {
		
	}

}
