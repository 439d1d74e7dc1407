/*
 * Returns false when the network is available; otherwise it shows a network-disconnected toast and
 * returns true so the caller can stop.
 */
package com.pelverix.util;

import android.app.Activity;

import commonutil.NetworkUtil;
import com.pelverix.util.ToastUtil;

public class NetworkChecker {

    public static boolean warnIfOffline(Activity activity){

        if(NetworkUtil.isAvailable(activity)){
            return false;
        }
        ToastUtil.show(activity,"网络已断开,请设置网络！");
        return true;
    }

}
