/*
 * Refreshes two cached configurations. First it fetches the global server config and stores it
 * stamped with the current time. Then, at most once per calendar day, it looks up location info
 * using keys read from the stored server config. Each step's exceptions are swallowed silently and
 * independently, so a failed first step still lets the second run against the previously stored
 * config.
 */
package com.pelverix.task.conf;

import app.api.UserService;

import commonutil.DateUtil2;

import com.pelverix.model.AppConfig;
import com.pelverix.model.AppConfigInfo;
import com.pelverix.util.AppPreferences;

public class UpdateConfigTask implements Runnable {
    @Override
    public void run() {
        try {
            AppConfig tempConfig= UserService.getInstance().getGlobalServerConfig();
            if(tempConfig!=null){
                tempConfig.setLastUpdateTime(DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
                AppPreferences.setServerConfig(tempConfig);
            }
        } catch (Exception e) {

        }

        // Runs after the server config is saved, so the location lookup reads the keys just
        // fetched.
        try {
            refreshDailySaveTime();
        } catch (Exception e) {

        }
    }

    private void refreshDailySaveTime()throws Exception{
        AppConfigInfo appConfigInfo= AppPreferences.getLocationInfo();

        String nowDateStr=DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd");

        // Saved dates are compared as yyyy-MM-dd strings. Info saved earlier today skips the
        // request, and missing info or an older date triggers a new lookup.
        if((appConfigInfo!=null)&&nowDateStr.equalsIgnoreCase(appConfigInfo.getSaveTime())){
            return ;
        }

        AppConfig appConfig=AppPreferences.getServerConfig();

        String key=appConfig.getLoc_tx_key();
        String sKey=appConfig.getLoc_tx_secret_key();

        AppConfigInfo appConfigInfo2=UserService.getInstance().getLocationByIp(key,sKey);

        if(appConfigInfo2!=null){
            appConfigInfo2.setSaveTime(DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd"));
            AppPreferences.setLocationInfo(appConfigInfo2);
        }

    }

}
