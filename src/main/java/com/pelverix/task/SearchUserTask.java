package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

/**
 * Searches users by a key, to add them as book friends.
 */
public class SearchUserTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String key;

    public SearchUserTask(Context context, String key) {
        super(context);
        this.key = key;
    }

    @Override
    protected Object run() throws Exception {
        return userService.searchFriends(key);
    }
}
