/*
 * Records one launcher page stat. When no user data exists, the stat is tagged as a new user's
 * first launch together with the hobby-selected flag; otherwise it is a plain launch. Any
 * exception is printed and ignored.
 */
package com.pelverix.task.init;

import android.content.Context;

import analytics.PageName;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig2;
import com.pelverix.util.AppPreferences;

/**
 * 上报Stat数据任务类
 * 
 */
public class UploadStatTask implements Runnable
{

    private final Context context;

    public UploadStatTask(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        upload();
    }

    public static void upload(){
        try {
            boolean isSelected= AppPreferences.isHobbySelected();
            if (AppPreferences.hasNoUserData()){
                // Example: with no user data and hobbies selected, the stat label ends in "_true".
                SupperApplication.addPageStat(PageName.launcher.name(), AppConfig2.STAT("启动_新用户_首次_"+isSelected));
            }else{
                SupperApplication.addPageStat(PageName.launcher.name(), AppConfig2.STAT("启动"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
