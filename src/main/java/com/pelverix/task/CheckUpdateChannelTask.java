/*
 * Reads the update channel number from the local config entry update_channel. It defaults to 2
 * when the entry is empty or cannot be read or parsed, so '3' gives 3 and 'abc' gives 2.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.ConfigManager;
import com.pelverix.base.BaseRoboAsyncTask;

import commonutil.StringUtil;

public class CheckUpdateChannelTask extends BaseRoboAsyncTask
{
    public CheckUpdateChannelTask(Context context)
    {
        super(context);
    }

    protected Integer getUpdateChannel() throws Exception
    {
       int updateChannel=2;
        try
        {
            String v = ConfigManager.readLocalConfig(getContext(),"update_channel") ;
            if(StringUtil.isNotEmpty(v))
            {
                updateChannel=Integer.parseInt(v);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return updateChannel;
    }

    @Override
    protected Object run() throws Exception
    {
        return getUpdateChannel();
    }
}
