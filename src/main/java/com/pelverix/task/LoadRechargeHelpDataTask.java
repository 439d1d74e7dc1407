/*
 * Background task that fetches the recharge help text from the injected user service and returns
 * it unchanged; run simply delegates to loadHelpText.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

public class LoadRechargeHelpDataTask extends BaseRoboAsyncTask<String>
{
    @Inject
    UserService service;
    @Override
    protected String run() throws Exception
    {
        return loadHelpText();
    }
    
    public LoadRechargeHelpDataTask(Context activity){
        super(activity);
    }
    
    protected String loadHelpText() throws Exception{
    	return service.getRechargeHelp();
    }
}
