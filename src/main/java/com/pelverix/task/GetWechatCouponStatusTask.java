/*
 * Reports whether the account has followed the WeChat public account, using a per-account
 * preference as a cache in front of UserService.isWechatPublicTaken.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.util.AppPreferences;

public class GetWechatCouponStatusTask extends AccountAuthenticatedTask
{

	@Inject
	UserService userService;

	@Override
	protected Object run(Account account) throws Exception
	{
		return loadWechatCouponStatus(account);
	}

	public GetWechatCouponStatusTask(Context context)
	{
		super(context);
	}

	protected Boolean loadWechatCouponStatus(Account account) throws Exception
	{
		boolean status = AppPreferences.isFollowWechat(account.name);
		// A stored true is final and skips the network. A stored false is rechecked on each run,
		// and the service answer, true or false, is saved under the account name.
		if (status)
			return true;
		boolean result = userService.isWechatPublicTaken();
		AppPreferences.setFollowWechat(account.name, result);
		return result;
	}

	@Override
	public LoginCheckLevel getCheckLoginLevel()
	{
		return LoginCheckLevel.NORMAL;
	}

	@Override
	protected boolean isOpened()
	{
		return false;
	}

}
