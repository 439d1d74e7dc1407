/*
 * Runs UserService.getShareUrl for one key on the task thread. The service comes from
 * UserService.getInstance instead of being injected.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

/**
 * 获取key对应的值，获取失败时返回key本身
 *
 ***/

public class LoadStoredValueTask extends BaseRoboAsyncTask {

    private String key;

    @Override
    public Object run() throws Exception {
        return loadStoredValue();
    }

    public LoadStoredValueTask(Context context,String key) {
        super(context);
        this.key = key;
    }

    public String loadStoredValue() throws Exception{
        // v starts as the key, so a thrown exception leaves the key as the result. A null return
        // from getShareUrl is passed through as null.
        String v=key;
        try{
            v= UserService.getInstance().getShareUrl(key);
        }catch (Exception e){
            e.printStackTrace();
        }
        return v;
    }
}
