package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

public class UsernameCheckTask extends BaseRoboAsyncTask {

	@Inject
	UserService apiService;
	public String username;

	public UsernameCheckTask(Context context,String username) {
		super(context);
		this.username=username;
	}

	@Override
	protected Object run() throws Exception {
		return checkName();
	}

	/**
	 * Returns the service's Boolean for this username unchanged. The username is public and is
	 * read when the task runs.
	 */
	protected Boolean checkName() throws Exception{
		return apiService.getVerifyCode(this.username);
	}

}
