/*
 * Account-authenticated task that asks UserService.getFriendStatus about the given user id and
 * returns that Integer as its result. The account argument is not used in the request.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;

import app.api.UserService;

import javax.inject.Inject;

/**
 * Runs only after the HIGH login check. It passes the remote Integer for userId through unchanged.
 */
public class RemoteIntValueTask extends AccountAuthenticatedTask {

    @Override
    protected Object run(Account account) throws Exception {
        return fetchRemoteValue(account);
    }

    /**
     * Injected through javax.inject, while the other tasks use Guice's own annotation.
     */
    @Inject
    UserService remoteApi;

    private String userId;

    public RemoteIntValueTask(Context context, String userId){
        super(context);
        this.userId=userId;
    }

    protected Integer fetchRemoteValue(Account account) throws Exception {
        return remoteApi.getFriendStatus(userId);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }
}
