package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;

/**
 * Makes sure a user is logged in (asking for a login when the level requires it) and hands the
 * logged-in user id to onSuccess.
 */
public class CheckLoginTask extends AccountAuthenticatedTask {

    private final boolean highLevel;

    public CheckLoginTask(Context context) {
        this(context, false);
    }

    /**
     * @param highLevel true always goes through the login screen's account check (HIGH)
     */
    public CheckLoginTask(Context context, boolean highLevel) {
        super(context);
        this.highLevel = highLevel;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return highLevel ? LoginCheckLevel.HIGH : LoginCheckLevel.NORMAL;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return getUserId();
    }

    @Override
    protected void onSuccess(Object userId) throws Exception {
        onSuccess((String) userId);
    }

    protected void onSuccess(String userId) throws Exception {
        super.onSuccess(userId);
    }
}
