/*
 * Background task that, when a user with a non-empty ID is stored in preferences, calls
 * UserLoginTask.syncVIPInfo for that ID on the task's thread. It returns no result and does
 * nothing when no user is logged in.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;
import commonutil.StringUtil;

/**
 * 加载VIP信息task
 */
public class LoadVipTask extends BaseRoboAsyncTask<Void>
{

    @Override
    protected Void run() throws Exception
    {
        return this.loadVipInfo();
    }

    public LoadVipTask(Context context)
    {
        super(context);
    }

    protected Void loadVipInfo() throws Exception
    {
        UserInfo2 userInfo= AppPreferences.getUserInfo();
        if(userInfo!=null&&StringUtil.isNotEmpty(userInfo.getUserID())){
        	UserLoginTask.syncVIPInfo(userInfo.getUserID(), true);
        }
		return null;
    }

}
