/*
 * Fetches a token for the logged-in user from the user service and caches it in a process-wide
 * static field guarded by token_lock_obj. run returns null without a network call when no user or
 * user ID is stored. It replaces the cached token only when the service returns a non-null one, so
 * a failed lookup leaves the previous token readable through getToken.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import app.stats.TokenInfo;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;
import commonutil.StringUtil;

public class LoadTokenTask extends BaseRoboAsyncTask<TokenInfo>
{
    
    private final static Object token_lock_obj = new Object();
    
    private static TokenInfo token = null;
    
    public static void setToken(TokenInfo t){
    	synchronized (token_lock_obj)
        {
    		token=t;
        }
    }
    
    public static TokenInfo getToken(){
    	synchronized (token_lock_obj)
        {
    		return token;
        }
    }
    
    @Inject
    UserService mService;
    
    public LoadTokenTask(Context context){
        super(context);
    }

    @Override
    protected TokenInfo run() throws Exception
    {
        // Falls back to a new UserService when injection has not filled the field.
        if(mService==null){
        	mService=new UserService();
        }
        
        UserInfo2 userInfo2=AppPreferences.getUserInfo();
        if(userInfo2==null){
        	return null;
        }
        String uid=userInfo2.getUserID();
        if(StringUtil.isEmpty(uid)){
        	return null;
        }
        TokenInfo tf=mService.getTokenForUid(uid);
        if(tf!=null){
        	setToken(tf);
        }
        
        return tf;
    }

	

}
