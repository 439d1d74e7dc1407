// Stand-in for the WeChat Pay part of the pay SDK (com.sx.wxpay): the WeChat app id, which the app's
// ShareHelper holds.
package com.sx.wxpay;

import android.content.Context;

import com.pelverix.activity.ShareHelper;

public class WXConstants {

    public static String APP_ID(Context context) {
        return ShareHelper.getWechatAppId();
    }
}
