package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

public class UsernameCheckTask extends BaseRoboAsyncTask {

	@Inject
	UserService apiService;
	public String phoneNumber;

	public UsernameCheckTask(Context context,String phoneNumber) {
		super(context);
		this.phoneNumber=phoneNumber;
	}

	@Override
	protected Object run() throws Exception {
		return checkName();
	}

	/**
	 * Returns the service's Boolean for this phone number unchanged. The phone number is public and is
	 * read when the task runs.
	 */
	protected Boolean checkName() throws Exception{
		return apiService.getVerifyCode(this.phoneNumber);
	}

}
