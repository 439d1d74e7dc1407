/*
 * Fetches the list of sign-in prize winners from UserService and returns it unchanged as the task
 * result; run only delegates to loadLuckyUsers.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.LuckyUser;

import java.util.List;

/**
 * 签到获取中奖记录<br />
 */
public class PunchOutGetLuckyUsersTask extends BaseRoboAsyncTask {


    @Inject
    UserService userService;

    public PunchOutGetLuckyUsersTask(Context context) {
        super(context);
    }
    @Override
    protected Object run() throws Exception {
        return loadLuckyUsers();
    }

    protected List<LuckyUser> loadLuckyUsers() throws Exception {
        return userService.getSignLuckyDetails();
    }

}
