package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;

/**
 * Does no work of its own; its only effect is declaring the HIGH login check level.
 */
public class CheckLoginHighTask extends AccountAuthenticatedTask {
    public CheckLoginHighTask(Context context) {
        super(context);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    protected Void runHighLevelCheck(Account account) throws Exception {
        return null;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return runHighLevelCheck(account);
    }
}
