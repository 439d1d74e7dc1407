/*
 * Posts today's sign-in for the user held in app preferences and returns the server's RewardInfo.
 * The user id it resolves is kept in a field, so callers can read it back through getUserId once
 * the task has run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import commonutil.StringUtil;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RewardInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

/**
 * 签到功能<br />
 */
public class PostPunchTodayTask extends BaseRoboAsyncTask {


    @Inject
    UserService userService;
    /**
     * Null until loadPunchToday runs, and it stays null when no profile is stored.
     */
    private String userId;

    public PostPunchTodayTask(Context context) {
        super(context);
    }
    @Override
    protected Object run() throws Exception {
        return loadPunchToday();
    }

    protected RewardInfo loadPunchToday() throws Exception {
        UserInfo userInfo = AppPreferences.getUserInfo();
        // With no stored profile or a blank user id the method returns null without calling the
        // service.
        if (userInfo == null) {
            return null;
        }
        userId = userInfo.getUserID();
        if (StringUtil.isEmpty(userId)) {
            return null;
        }
        return userService.sign(userId);
    }

    public String getUserId() {
        return userId;
    }
}
