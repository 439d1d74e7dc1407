package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

public class VerifyCredentialsTask extends BaseRoboAsyncTask {

	@Inject
	UserService userService;

	private String oldMobile, newMobile, code;

	public VerifyCredentialsTask(Context context, String oldMobile,
			String newMobile, String code) {
		super(context);
		this.oldMobile = oldMobile;
		this.newMobile = newMobile;
		this.code = code;
	}

	@Override
	protected Object run() throws Exception {
		return this.verifyCredentials();
	}

	/**
	 * The server's result is returned as is. The old number, the new number and the code given
	 * to the constructor are sent unchanged.
	 */
	protected Boolean verifyCredentials() throws Exception {
		return userService.changeTel(oldMobile, newMobile, code);
	}

	public String getNewMobile() {
		return newMobile;
	}
}
