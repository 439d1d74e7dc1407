/*
 * Sets up the Umeng SDK in two separate steps. The static init registers analytics with the app
 * key, the given channel and the message secret, turns on automatic page collection and then sets
 * AppInitializer's skip flag. Running the task configures the share platforms from ShareHelper
 * values and string resources, then initializes the share API with the same app key lookup. Both
 * keys come from manifest meta-data, with fallbacks chosen by app type.
 */
package com.pelverix.task.init;

import commonutil.StringUtil;

import android.content.Context;

import com.pelverix.R;
import com.pelverix.activity.ShareHelper;
import com.pelverix.base.SupperApplication;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppInitializer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;

/**
 * 友盟初始化类
 * 
 */
public class InitUmengStatTask implements Runnable
{

    private final Context context;

    public InitUmengStatTask(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        // Resolved outside the try because getAppKey catches its own meta-data read errors.
        String appKey = getAppKey(context);
        try {
            PlatformConfig.setWeixin(ShareHelper.getWechatAppId(),ShareHelper.getWechatAppSecret());
            PlatformConfig.setSinaWeibo(context.getResources().getString(R.string.sina_weibo_id),context.getResources().getString(R.string.sina_weibo_key),"http://sns.whalecloud.com/sina2/callback");
            UMShareConfig umShareConfig = new UMShareConfig();
            umShareConfig.isNeedAuthOnGetUserInfo(true);
            umShareConfig.isOpenShareEditActivity(false);
            umShareConfig.setSinaAuthType(1);
            UMConfigure.setLogEnabled(false);
            Config.isJumptoAppStore=true;
            PlatformConfig.setQQZone(ShareHelper.getQqAppId(),ShareHelper.getQqAppKey());
            UMShareAPI.init(context,appKey);
            UMShareAPI.get(context);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception is printed and swallowed. setSkipInit runs last, so a failed UMConfigure.init
     * leaves the skip flag untouched.
     */
    public static void init(Context context, String channel)
    {
        try {
            UMConfigure.init(context, getAppKey(context), channel,UMConfigure.DEVICE_TYPE_PHONE,getMessageSecret(context));
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            AppInitializer.setSkipInit(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads UMENG_MESSAGE_SECRET from meta-data and treats a read error as empty. An empty result
     * is replaced by a built-in value only for app types 0 and 9; any other type gets the empty or
     * null value back.
     */
    private static String getMessageSecret(Context context){
        String umengMessageSecret=null;
        try {
            umengMessageSecret= SupperApplication.readMetaData(context,"UMENG_MESSAGE_SECRET");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if(StringUtil.isEmpty(umengMessageSecret)){
            int t = SettingService.getAppType();
            if(t==0){
                umengMessageSecret= "YOUR_UMENG_MESSAGE_SECRET_0";
            }else if(t==9){
                umengMessageSecret= "YOUR_UMENG_MESSAGE_SECRET_9";
            }
        }
        return umengMessageSecret;
    }


    /**
     * Same lookup as getMessageSecret, but for UMENG_APPKEY, so the analytics init and the share
     * init resolve the key by one rule.
     */
    private static String getAppKey(Context context){
        String umengAppKey=null;
        try {
            umengAppKey= SupperApplication.readMetaData(context,"UMENG_APPKEY");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if(StringUtil.isEmpty(umengAppKey)){
            int t = SettingService.getAppType();
            if(t==0){
                umengAppKey="YOUR_UMENG_APPKEY_0";
            }else if(t==9){
                umengAppKey="YOUR_UMENG_APPKEY_9";
            }
        }
        return umengAppKey;
    }
}
