/*
 * Background task that asks the user service whether the authenticated account can receive the
 * new-user welfare gold reward, and records the answer in preferences. run delegates to
 * receiveNewWelfareGold, which skips the network call for a missing or temporary user and stores
 * the result under the account name.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

import javax.inject.Inject;

public class LoadReceiveNewWelfareGoldBeanTask extends AccountAuthenticatedTask<Boolean>
{
    @Inject
    UserService welfareService;
    @Override
    protected Boolean run(Account account) throws Exception
    {
        return receiveNewWelfareGold(account);
    }
        
    public LoadReceiveNewWelfareGoldBeanTask(Context context){
        super(context);
    }

    @Override
	public LoginCheckLevel getCheckLoginLevel() {
		return LoginCheckLevel.NORMAL;
	}
    protected Boolean receiveNewWelfareGold(Account account) throws Exception{
    	boolean isReceive=false;
    	
    	UserInfo2 userInfo2=AppPreferences.getUserInfo();
    	// 未登录，设置不可领取
    	if(userInfo2==null||userInfo2.isTempUser()){
    		isReceive=false;
    	}else{
    		isReceive=welfareService.isReceive();
    	}
    	// The status is stored as the string "true" or "false". The window flag is set only on a
    	// positive result and is never cleared here.
    	AppPreferences.setWelfareGoldBeanReceiveStatus(account.name, ""+isReceive);
    	if(isReceive){
    		AppPreferences.setWelfareGoldBeanWindowStatus(account.name, true);
    	}
    	return isReceive;
    	
	}
    

}
