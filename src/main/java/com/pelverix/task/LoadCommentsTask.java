package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

/**
 * Loads one page of a user's comments for the personal home page.
 */
public class LoadCommentsTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String userId;
    private final int page;

    public LoadCommentsTask(Context context, String userId, int page) {
        super(context);
        this.userId = userId;
        this.page = page;
    }

    @Override
    protected Object run() throws Exception {
        return userService.getUserDynamics(userId, page);
    }

    /**
     * The page that was asked for, starting at 1.
     */
    public int getPage() {
        return page;
    }
}
