/*
 * Produces a device identifier as the lowercase MD5 of the first of several candidate strings that
 * ErrorDeviceChecker does not flag. The candidates are tried in order: Android ID with the
 * hardware id appended, the hardware id alone, then a fresh random UUID. The hardware id is the
 * OAID from SDK 29 on, and otherwise a concatenation of Build fields with a serial number. When no
 * usable serial or Android ID is found, random UUIDs enter the chain, so the result can differ
 * between calls.
 */
package com.pelverix.util.old;

import commonutil.Md5Util;
import commonutil.StringUtil;

import android.os.Build;

import com.core.sdk.core.Logger;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.DeviceIds;
import com.pelverix.task.ErrorDeviceChecker;
import com.pelverix.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceUtil {

    /**
     * With isUpper true the Md5Util result is returned as is; otherwise it is lowercased. The only
     * caller here passes false.
     */
    private static String toMd5Id(String str, boolean isUpper) {
        if (isUpper)
            return Md5Util.toMd5(str);
        str = Md5Util.toMd5(str);
        return StringUtil.toLowerCase(str);
    }

    // 硬件序列号：取不到时用ANDROID_ID或随机UUID代替
    private static String getHardwareSerial() {
        String serialNumber = null;
        try {
            // From SDK 29 Build.SERIAL is not read, so serialNumber stays null and the Android ID
            // or UUID fallback below always applies.
            if (Build.VERSION.SDK_INT < 29) {
                serialNumber = Build.SERIAL;
                serialNumber = StringUtil.replaceTrim_R_N(serialNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtil.isEmpty(serialNumber)
                || serialNumber.equalsIgnoreCase("unknown")
                || serialNumber.equalsIgnoreCase("null")) {
            serialNumber = DeviceInfo.getAndroidId2();
            // An Android ID shorter than 10 characters is not used; a new random UUID is generated
            // on each call instead.
            if (StringUtil.isNotEmpty(serialNumber) && serialNumber.length() >= 10) {

            } else {
                serialNumber = UUID.randomUUID().toString();
            }
        }
        return serialNumber;
    }


    /**
     * The device identity the server registers a device by: the unique device id, since the
     * telephony IMEI is not readable by apps.
     */
    public static String getIMEI(android.content.Context context) {
        return getUniqueDeviceId();
    }

    /**
     * Returns null only if every candidate hash is flagged, including the one from the random
     * UUID.
     */
    public static String getUniqueDeviceId() {
        SupperApplication self = SupperApplication.getInstance();
        List<String> ids = new ArrayList<>();
        String androidId, hardId;
        // 01.HARD_ID
        hardId = null;
        try {
            hardId = getHardwareId();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 02.ANDROID_ID
        if (self != null) {
            try {
                androidId = DeviceInfo.getAndroidId2();
                Logger.e("DeviceUtils", "getGlobalUniqueDeviceId(),ANDROID_ID=" + androidId);
                if (StringUtil.isNotEmpty(androidId)) {
                    if (StringUtil.isNotEmpty(hardId)) {
                        androidId += hardId;
                    }
                    Logger.e("DeviceUtils", "getGlobalUniqueDeviceId(),ids.add(1),[ANDROID_ID+HARD_ID]=" + androidId);
                    ids.add(androidId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StringUtil.isNotEmpty(hardId)) {
            Logger.e("DeviceUtils", "getGlobalUniqueDeviceId(),ids.add(2),HARD_ID=" + hardId);
            ids.add(hardId);
        }
        {
            String uuid = UUID.randomUUID().toString();
            ids.add(uuid);
            Logger.e("DeviceUtils", "getGlobalUniqueDeviceId(),ids.add(5),uuid=" + uuid);
        }
        String finalId = null;
        for (String id : ids) {
            // Each candidate is trimmed, uppercased, hashed and lowercased, so "abc " and "ABC"
            // give the same id.
            String md5Id = toMd5Id(StringUtil.toUpperCase(id.trim()), false);
            if (!ErrorDeviceChecker.isErrorDevice(md5Id)) {
                Logger.e("DeviceUtils", "getGlobalUniqueDeviceId(),MD5后的ID=[" + md5Id + "],原始ID=[" + id + "]");
                finalId = md5Id;
                break;
            }
        }
        return finalId;
    }

    /**
     * 硬件的唯一标识符，SDK 29及以上优先使用OAID
     * @return
     */
    private static String getHardwareId() {
        StringBuilder sb = new StringBuilder();
        // On SDK 29 and above, an empty OAID falls back to getHardwareSerial, which there returns
        // the Android ID or a random UUID.
        if (Build.VERSION.SDK_INT >= 29) {
            String oaid = DeviceIds.getInstance().getOaid();
            if (StringUtil.isNotEmpty(oaid)) {
                return oaid;
            }
            return getHardwareSerial();
        }

        // Fields are joined with no separator; Build.TIME is appended as its decimal value.
        return sb //
                .append(Build.DEVICE) // 设备参数：硬件初始设备发现
                .append(Build.DISPLAY) // 显示：android系统显示编译器ID(这个指的是build)
                .append(getHardwareSerial()) // 硬件序列号
                .append(Build.BOARD) // 基板：主机板名称
                .append(Build.ID) // 当前开发代码：准备这个版本的安卓系统ID
                .append(Build.MODEL) // 型号：最终用户的可见参数
                .append(Build.TIME) // 建立日期：编译器ID时的UTC(协调世界时)值
                .append(Build.BRAND) // 品牌：终端零售商反映后面必须的名字
                .append(Build.TYPE) // 构建的类型：编译器执行构建值
                .append(Build.TAGS) // 描述编译标签：如：test-keys代表测试key(测试签名)
                .append(Build.PRODUCT)                                  // 最终的产品名(设备、手机型号)
                .append(Build.CPU_ABI) // 指令集名称
                .append(Build.CPU_ABI2)                                 // 第二指令集名称
                .append(Build.MANUFACTURER) // 制造商：终端产品制造商的名字
                .append(Build.HARDWARE) // 硬件名称：这个参数会显示主机板名称
                .append(Build.USER) // 用户名：编译build版本的名称
                .append(Build.FINGERPRINT) // 系统底层的指纹：查找和确定当前的build版本
                .toString();
    }

}
