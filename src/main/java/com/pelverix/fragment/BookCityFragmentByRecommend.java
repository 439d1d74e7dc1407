/*
 * Child channel page that, after the parent handles an event, reacts to SettingService.WHAT_AV by
 * posting startLoadData2 through postRunOnUi. Unlike the positional pages, it passes the fixed
 * value "recommend_id" in both of the last two arguments.
 */
package com.pelverix.fragment;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.service.SettingService;

public class BookCityFragmentByRecommend extends BookCityFragmentChild {

    @Override
    public void executeEvent(AppEvent e) {
        super.executeEvent(e);
        if(e.getWhat() == SettingService.WHAT_AV){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    startLoadData2("executeEvent()", "recommend_id", "recommend_id");
                }
            });
        }
    }

}
