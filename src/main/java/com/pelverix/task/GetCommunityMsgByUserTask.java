/*
 * Background task that returns the unread message count from BookClubService boxed as the task
 * result, unchanged; service exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookClubService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

public class GetCommunityMsgByUserTask extends BaseRoboAsyncTask {


    @Inject
    BookClubService communityService;

    @Override
    protected Object run() throws Exception {
        return loadUnreadMsgCount();
    }

    public GetCommunityMsgByUserTask(Context context) {
        super(context);
    }

    protected Integer loadUnreadMsgCount() throws Exception {
        return communityService.getUnreadMsgCount();
    }
}
