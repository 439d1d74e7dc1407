/*
 * Fetches one user's home page from UserService in the task's run step and hands the
 * PersonHomeInfo to the base task.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.PersonHomeInfo;

import app.api.UserService;

/**
 * Loads a user's home page: profile, reading stats, books and comments.
 */
public class LoadPersonHomeTask extends BaseRoboAsyncTask<PersonHomeInfo> {

    @Inject
    UserService userService;

    private final String userId;
    /**
     * Not sent with the request; it is only kept so callers can read it back through isSelf().
     */
    private final boolean isSelf;

    public LoadPersonHomeTask(Context context, String userId, boolean isSelf) {
        super(context);
        this.userId = userId;
        this.isSelf = isSelf;
    }

    @Override
    protected PersonHomeInfo run() throws Exception {
        return userService.getUserHomePage(userId);
    }

    public boolean isSelf() {
        return isSelf;
    }
}
