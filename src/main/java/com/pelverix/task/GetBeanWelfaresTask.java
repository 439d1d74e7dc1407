/*
 * Account-authenticated task that loads welfare items from UserService.getBeansWelfares, returning
 * null without a service call when the account is null.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.WelfareItem;

import java.util.List;

public class GetBeanWelfaresTask extends AccountAuthenticatedTask
{

	@Inject
	UserService userService;

	@Override
	protected Object run(Account account) throws Exception
	{
		return loadBeanWelfares(account);
	}

	public GetBeanWelfaresTask(Context context)
	{
		super(context);
	}

	/**
	 * -1 means no type filter and null is sent; a value of 0 or more is sent as its decimal
	 * string, e.g. 2 becomes "2".
	 */
	int beanType=-1;
	
	protected List<WelfareItem> loadBeanWelfares(Account account) throws Exception
	{
		if (account == null)
			return null;
		if(this.beanType>-1)
			return userService.getBeansWelfares(this.beanType+"");
		return userService.getBeansWelfares(null);
	}

	@Override
	public LoginCheckLevel getCheckLoginLevel()
	{
		return LoginCheckLevel.NORMAL;
	}
}
