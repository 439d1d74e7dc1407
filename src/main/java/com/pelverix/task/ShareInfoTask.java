/*
 * Fetches the ShareInfo for one numeric share type from UserService in the task's run step,
 * passing the type through unchanged.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ShareInfo;

import app.api.UserService;

/**
 * Loads the share text of one share type from the server.
 */
public class ShareInfoTask extends BaseRoboAsyncTask<ShareInfo> {

    @Inject
    UserService userService;

    private final int type;

    public ShareInfoTask(Context context, int type) {
        super(context);
        this.type = type;
    }

    @Override
    protected ShareInfo run() throws Exception {
        return userService.getShareCopywriting(type);
    }
}
