/*
 * Loads the books in the signed-in user's categories from the user service, using the account name
 * as the user id.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.Book;
import app.api.UserService;
import commonutil.StringUtil;

import java.util.List;

/**
 * 用来加载用户分类中的图书<br>
 */
public class loadUserCategoryBooksTask extends AccountAuthenticatedTask {
    
	@Inject
	UserService userBookApi;
	
	@Override
	protected Object run(Account account) throws Exception {
		return loadUserBooks(account);
	}

	public loadUserCategoryBooksTask(Context context) {
		super(context);
	}
	
	protected List<Book>loadUserBooks(Account account) throws Exception{
		String userId = account.name;
		// An empty account name fails the task with an exception instead of calling the service.
		if(StringUtil.isEmpty(userId))
			throw new Exception("userId is null");
		return userBookApi.getUserCategoryBooks(userId);
	}

	@Override
	public AccountAuthenticatedTask.LoginCheckLevel getCheckLoginLevel() {
		return AccountAuthenticatedTask.LoginCheckLevel.NORMAL;
	}
}
