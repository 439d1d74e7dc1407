/*
 * Runs as an account-authenticated task: run passes the account to checkRechargeGoldStatus, which
 * records the account name and returns the string that UserService.checkFirstRecharge gives for
 * that name.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import commonutil.StringUtil;

public class CheckUserRechargeGoldStatusTask extends AccountAuthenticatedTask {

    /**
     * Set by checkRechargeGoldStatus and returned from getUserId, so it stays null until a run has
     * reached that method.
     */
    String accountName;

    @Inject
    UserService userService;

    @Override
    protected Object run(Account account) throws Exception {
        return checkRechargeGoldStatus(account);
    }

    public CheckUserRechargeGoldStatusTask(Context context) {
        super(context);
    }

    protected String checkRechargeGoldStatus(Account account) throws Exception {
        accountName = account.name;
        // An empty name returns an empty string without calling the service.
        if (StringUtil.isEmpty(accountName)) {
            return "";
        }
        return userService.checkFirstRecharge(accountName);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    @Override
    public String getUserId() {
        return accountName;
    }
}
