package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

public class VerifyCredentialsTask extends BaseRoboAsyncTask {

	@Inject
	UserService userService;

	private String account, password, newTel;

	public VerifyCredentialsTask(Context context, String account,
			String password, String newTel) {
		super(context);
		this.account = account;
		this.password = password;
		this.newTel = newTel;
	}

	@Override
	protected Object run() throws Exception {
		return this.verifyCredentials();
	}

	/**
	 * The server's result is returned as is. Only the account and password given to the
	 * constructor are sent with the new number.
	 */
	protected Boolean verifyCredentials() throws Exception {
		return userService.changeTel(account, password, newTel);
	}

	public String getPassword() {
		return password;
	}
}
