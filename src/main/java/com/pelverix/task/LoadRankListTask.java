/*
 * Requests a welfare reward of the given type through UserService.takeWelfare and returns the
 * ReceiveRewardResult. It runs as an account-authenticated task at the HIGH login check level.
 * getWelfareType lets a result handler tell which type was requested.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.ReceiveRewardResult;

import app.api.UserService;

public class LoadRankListTask extends AccountAuthenticatedTask
{
    @Inject
    UserService dataService;

    @Override
    protected Object run(Account account) throws Exception
    {
        return this.loadRankList(account);
    }

    private int welfareType;

    /**
     * The welfareType argument is stored and sent to takeWelfare. The account passed to
     * run is not used in the request.
     */
    public LoadRankListTask(Context context, int welfareType)
    {
        super(context);
        this.welfareType = welfareType;
    }

    protected ReceiveRewardResult loadRankList(Account account) throws Exception
    {
        // Any exception from takeWelfare reaches the task's caller unchanged.
        return dataService.takeWelfare(welfareType);
    }

    public int getWelfareType()
    {
        return welfareType;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.HIGH;
    }
}
