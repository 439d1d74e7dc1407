/*
 * Background task that loads the reward balance for the authenticated account from the user
 * service, returning null when the account or its name is missing.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.RewardBalance2;
import commonutil.StringUtil;

/**
 * 加载用户余额task
 */
public class LoadUserBalanceTask extends AccountAuthenticatedTask<RewardBalance2>
{

    @Inject
    UserService service;

    @Override
    protected RewardBalance2 run(Account account) throws Exception
    {
        return this.loadUserBalance(account);
    }
    
    public LoadUserBalanceTask(Context context){
        super(context);
    }
    
    /**
     * The account name is checked here but not passed on, since getBalance takes no arguments.
     */
    protected RewardBalance2 loadUserBalance(Account account) throws Exception{
    	if(account==null||StringUtil.isEmpty(account.name)){
    		return null;
    	}
        return service.getBalance();
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.NORMAL;
    }

}
