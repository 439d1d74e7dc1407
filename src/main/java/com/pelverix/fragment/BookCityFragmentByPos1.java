/*
 * Channel page that ViewPagerAdapter creates for position 1. After the parent handles an event, a
 * SettingService.WHAT_AV event posts a reload through startLoadData2, passing isReadyToLoad() and
 * the channel id.
 */
package com.pelverix.fragment;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.service.SettingService;

/**
 * 精选 Tab 位置Fragment
 */

public class BookCityFragmentByPos1 extends BookCityFragmentChild {
    @Override
    public void executeEvent(AppEvent e) {
        super.executeEvent(e);
        if(e.getWhat() == SettingService.WHAT_AV){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    startLoadData2("BookCityFragmentByPos1_executeEvent()", isReadyToLoad(), getChannelId());

                }
            });
        }
    }
}
