/*
 * Loads the welfare configuration page. When refresh is set, it first fetches the gold bean
 * account into userInfo. That fetch is best-effort: a failure is ignored and userInfo keeps its
 * previous value, which is null for a new task. A failure of getWelfareConfigs fails the task.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BeanAccount;
import com.pelverix.model.WelfarePage;

import app.api.UserService;

public class LoadUserTask extends BaseRoboAsyncTask
{
    @Inject
    UserService dataService;

    private boolean refresh;
    /**
     * Set only by a successful refresh, and read through getUserInfo after the task completes.
     */
    private BeanAccount userInfo;

    @Override
    protected Object run() throws Exception
    {
        return loadUser();
    }

    public LoadUserTask(Context context,boolean refresh)
    {
        super(context);
        this.refresh=refresh;
    }

    protected WelfarePage loadUser() throws Exception
    {
        if(refresh){
            try
            {
                userInfo=dataService.getGoldBean();
            } catch (Exception e)
            {
            }
        }
        return dataService.getWelfareConfigs();
    }

    public BeanAccount getUserInfo() {
        return userInfo;
    }

    public boolean isRefresh() {
        return refresh;
    }
}
