/*
 * Account-authenticated task that returns the EmptyModel from UserService.getGoldBeanShareUrl. A
 * null account returns null with no service call; otherwise the account only gates the request and
 * is not passed to the service.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.EmptyModel;

public class GetGoldBeansShareUrlTask extends AccountAuthenticatedTask
{

	public GetGoldBeansShareUrlTask(Context context)
	{
		super(context);
	}

	@Inject
	UserService userService;

	@Override
	protected Object run(Account account) throws Exception
	{
		return loadShareUrl(account);
	}

	protected EmptyModel loadShareUrl(Account account) throws Exception
	{
		if (account == null)
			return null;
		return userService.getGoldBeanShareUrl();
	}

	@Override
	public LoginCheckLevel getCheckLoginLevel()
	{
		return LoginCheckLevel.NORMAL;
	}
}
