/*
 * Asks the user service whether the signed-in account has bought one book. run passes the account
 * to checkBuyStatus, which uses the account name as the user ID and returns the service's Boolean
 * unchanged, including null.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * 检查用户是否已经购买了某本图书
 * 
 * @FileName: com.pelverix.task.CheckBuyStatusTask.java
 * @Package com.pelverix.task
 */
public class CheckBuyStatusTask extends AccountAuthenticatedTask
{

    @Inject
    UserService bookApi;

    String      bookId;

    @Override
    protected Object run(Account arg0) throws Exception
    {
        return this.checkBuyStatus(arg0);
    }

    public CheckBuyStatusTask(Context context, String bookId)
    {
        super(context);
        this.bookId = bookId;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.NORMAL;
    }

    protected Boolean checkBuyStatus(Account account) throws Exception
    {
        String userId = account.name;
        // A null or empty account name throws before any request is sent.
        if (StringUtil.isEmpty(userId)) throw new Exception("userId is null");
        Boolean result = bookApi.saveUserCategory(userId, bookId);
        return result;
    }
}
