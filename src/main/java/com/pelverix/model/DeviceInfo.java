package com.pelverix.model;

import android.os.Build;

/**
 * 设备信息: the Android version that the app runs on.
 */
public class DeviceInfo {

    public static int getCurrentSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
