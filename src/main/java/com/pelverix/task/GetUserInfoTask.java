/*
 * Loads one user's detail record from the user service and returns it unchanged.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * 查询用户信息的任务
 * 
 * @FileName: com.pelverix.task.GetUserInfoTask.java
 * @Package com.pelverix.task
 */
public class GetUserInfoTask extends BaseRoboAsyncTask
{

    @Inject
    UserService shelfApi;

    private String    userId;

    @Override
    protected Object run() throws Exception
    {
        return this.loadUserInfo();
    }

    public GetUserInfoTask(Context context, String userId)
    {
        super(context);
        this.userId = userId;
    }

    protected UserInfo loadUserInfo() throws Exception
    {
        // A null or empty user ID throws before any request is made.
        if (StringUtil.isEmpty(userId)) throw new Exception("userId is null");
        return shelfApi.getUserDetail(userId);
    }

}
