package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;

import app.api.UserService;

import javax.inject.Inject;

/**
 * Runs only after the HIGH login check. It passes the remote Integer for bookId through unchanged.
 */
public class RemoteIntValueTask extends AccountAuthenticatedTask {

    @Override
    protected Object run(Account account) throws Exception {
        return fetchRemoteValue(account);
    }

    @Inject
    UserService remoteApi;

    private String bookId;

    public RemoteIntValueTask(Context context, String bookId){
        super(context);
        this.bookId=bookId;
    }

    protected Integer fetchRemoteValue(Account account) throws Exception {
        return remoteApi.getFriendStatus(bookId);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }
}
