/*
 * Builds a RechargeConfig from the recharge levels returned by UserService.getMxRechargeLevels. It
 * stores the config in the shared static payTypeCache and also returns it. When the request fails
 * or returns nothing, RechargeConfig.getDefaultItemLst is used instead, so the task always yields
 * a config. The bundle is only stored and read back for the caller.
 */
package com.pelverix.task;

import android.os.Bundle;
import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.AppConfig2;

import app.api.UserService;
import commonutil.JsonUtil;
import recharge.RechargeConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LoadPayTypeTask extends BaseRoboAsyncTask
{
    private final String TAG=LoadPayTypeTask.class.getSimpleName();

    /**
     * Shared by all instances. Each run replaces the previous value, so readers see the last
     * config built.
     */
    public static volatile AtomicReference<RechargeConfig> payTypeCache=new AtomicReference<>();

    @Inject
    UserService dataService;

    @Override
    protected Object run() throws Exception
    {
        return this.loadPayTypes();
    }

    volatile Bundle bundle;

    public LoadPayTypeTask(Context context, String from)
    {
        super(context);
        // from is only logged and is not kept.
        Logger.e(TAG,"LoadPayTypeTask(),from="+from);
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    public LoadPayTypeTask setBundle(Bundle bundle)
    {
        this.bundle = bundle;
        return this;
    }

    protected RechargeConfig loadPayTypes() throws Exception
    {
        RechargeConfig rechargeConfig=new RechargeConfig();

        List itemList=null;
        try
        {
            itemList=dataService.getMxRechargeLevels();
            if (AppConfig2.isDebugModel())
                Logger.e(TAG,"itemList="+ JsonUtil.getGson().toJson(itemList));
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            // The default list is applied in finally, after a thrown request too. An empty list
            // counts as missing.
            if(itemList==null||(itemList!=null&&itemList.size()==0)){
                itemList=RechargeConfig.getDefaultItemLst();
            }
        }

        rechargeConfig.setConfigs(itemList);
        try
        {
            payTypeCache.set(rechargeConfig);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return rechargeConfig;
    }
}
