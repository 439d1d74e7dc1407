/*
 * Refreshes VIP data for the user stored in preferences through UserLoginTask.syncVIPInfo, then
 * returns whatever VipInfo preferences hold afterwards.
 */
package com.pelverix.task;

import android.content.Context;

import commonutil.StringUtil;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.util.AppPreferences;

/**
 * 同步用户vip信息任务<br />
 */
public class SyncVIPInfoTask extends BaseRoboAsyncTask<VipInfo> {

    public SyncVIPInfoTask(Context context) {
        super(context);
    }
    
    @Override
    protected VipInfo run() throws Exception {
    	UserInfo userInfo=AppPreferences.getUserInfo();
    	// A missing profile or a blank user id returns null without syncing.
    	if(userInfo==null){
    		return null; 
    	}
    	String userId=userInfo.getUserID();
    	if(StringUtil.isEmpty(userId)){
    		return null;
    	}
    	UserLoginTask.syncVIPInfo(userId, true);
    	return AppPreferences.getVipInfo();
    }

}
