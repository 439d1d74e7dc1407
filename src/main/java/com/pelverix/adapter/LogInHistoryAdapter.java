/*
 * Lists previously used login accounts, one UserInfo2 per row, with one layout,
 * item_login_history_list, and LoginHistoryHolder drawing every row.
 */
package com.pelverix.adapter;

import app.ui.holder.LoginHistoryHolder;

import viewholder.AdapterViewHolder;
import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.UserInfo2;

/**
 * 登陆界面历史登陆ListView的adapter
 */

public class LogInHistoryAdapter extends MyBaseAdapter<UserInfo2,Void> {

	public LogInHistoryAdapter(Context context) {
		super(context);
	}

	@Override
	protected void onInitViewType() {
		addViewType(UserInfo2.class, R.layout.item_login_history_list);
	}

	@Override
	protected AdapterViewHolder<UserInfo2, Void> onCreateViewHolder(View layoutView, Context layoutContext) {
		// With a single registered view type, every row gets this holder class.
		return new LoginHistoryHolder(layoutView,layoutContext);
	}

	/**
	 * Nothing to release when the adapter is torn down.
	 */
	@Override
	protected void onDestory() {

	}
}
