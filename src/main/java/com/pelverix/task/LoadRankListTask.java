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

    private int rankType;

    /**
     * The categoryId argument is stored as rankType and sent to takeWelfare. The account passed to
     * run is not used in the request.
     */
    public LoadRankListTask(Context context, int categoryId)
    {
        super(context);
        this.rankType = categoryId;
    }

    protected ReceiveRewardResult loadRankList(Account account) throws Exception
    {
        return dataService.takeWelfare(rankType);
    }

    public int getRankType()
    {
        return rankType;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.HIGH;
    }
}
