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

    /**
     * Screens take the result either as onSuccess(Object) or as onSuccess(Void); the Object form
     * hands on to the Void form.
     */
    @Override
    protected void onSuccess(Object t) throws Exception {
        super.onSuccess(t);
        onSuccess((Void) t);
    }

    protected void onSuccess(Void v) throws Exception {
    }
}
