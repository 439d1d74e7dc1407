package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.List;

import app.api.UserService;

/**
 * Loads the users with the given ids, such as the senders of friend requests.
 */
public class FetchUsersTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final List<String> ids;

    public FetchUsersTask(Context context, List<String> ids) {
        super(context);
        this.ids = ids;
    }

    @Override
    protected Object run() throws Exception {
        return userService.getFriendsByIds(ids);
    }
}
