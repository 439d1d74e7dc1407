/*
 * Unless AppPreferences.isLingQu() is already true, asks the UserService singleton for the
 * first-recharge discount and calls markLingQu only when the reply is true; any failure is
 * printed, not thrown.
 */
package com.pelverix.task;

import com.pelverix.util.AppPreferences;

import app.api.UserService;

public class SyncFlagCheckRunnable implements Runnable {
    @Override
    public void run() {
        try{
            if(AppPreferences.isLingQu()){
                return;
            }
            boolean getFirstChargeInfo=UserService.getInstance().receiveFirstRechargeDiscount();
            if(getFirstChargeInfo){
                AppPreferences.markLingQu();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
