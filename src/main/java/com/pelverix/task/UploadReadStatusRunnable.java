/*
 * Sends the status given at construction through UserService.updatePerfId, keyed by the stored
 * user's id when one is stored and non-empty, otherwise by SettingService's device id; failures
 * are printed rather than thrown.
 */
package com.pelverix.task;

import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;

import app.api.UserService;
import commonutil.StringUtil;

public class UploadReadStatusRunnable implements Runnable{

    private final int status;

    public UploadReadStatusRunnable(int status) {
        this.status = status;
    }

    @Override
    public void run() {
        try {
            UserInfo userInfo= AppPreferences.getUserInfo();
            if(userInfo!=null&&StringUtil.isNotEmpty(userInfo.getUserID())){
                UserService.getInstance().updatePerfId(userInfo.getUserID(),status);
            }else{
                UserService.getInstance().updatePerfId(SettingService.getDeviceID(),status);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
