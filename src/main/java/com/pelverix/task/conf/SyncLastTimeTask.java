/*
 * Fetches the annual card expiry time as a text date, converts it to epoch milliseconds and stores
 * it in AppPreferences, printing and ignoring any failure.
 */
package com.pelverix.task.conf;

import commonutil.DateUtil2;
import commonutil.StringUtil;

import app.api.UserService;

import com.pelverix.util.AppPreferences;

public class SyncLastTimeTask implements Runnable {
    @Override
    public void run() {
        try {
            String yearLastTime = UserService.getInstance().loadAnnualCard();
            // Null or empty text leaves the stored expiry unchanged. The text must match
            // yyyy-MM-dd HH:mm:ss to parse.
            if(StringUtil.isNotEmpty(yearLastTime)){
                long yearLastTimeL=DateUtil2.getMillonsByDateStr(yearLastTime,"yyyy-MM-dd HH:mm:ss");
                AppPreferences.setYearCardExpire(yearLastTimeL);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
