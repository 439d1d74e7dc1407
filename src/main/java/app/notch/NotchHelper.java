/*
 * Picks one notch implementation when the class loads and sends activity and size requests to it.
 * Android 28 and later is checked first; otherwise the manufacturer and brand text decides.
 * enableNotchDisplay hands the activity's window to the implementation, and getNotchInfo returns
 * an empty size while no window is set. When the reported notch height is zero, getNotchInfo falls
 * back to the status bar height.
 */
package app.notch;

import commonutil.DensityUtil;
import commonutil.StringUtil;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * 获取屏幕缺口的高度
 */
public class NotchHelper {

    private static final String logTag = NotchHelper.class.getSimpleName();
    private static volatile NotchImpl impl = null;

    /**
     * Manufacturer and brand are joined and lowercased, so for example "HUAWEI_HONOR" satisfies
     * the Huawei check on either part.
     */
    private static volatile String manufacturer = StringUtil.toLowerCase(Build.MANUFACTURER + "_" + Build.BRAND);

    static {
        // The order matters: on Android 28 and later the generic implementation wins even on
        // vendor devices. Meizu and unlisted devices below 28 leave impl null.
        if (isAndroidPOrLater()) {
            impl = new NotchImpl();
        } else if (isHuaweiOrHonor()) {
            impl = new HuaweiNotch();
        } else if (isXiaomi()) {
            impl = new MiuiNotch();
        } else if (isVivo()) {
            impl = new VivoNotch();
        } else if (isOppo()) {
            impl = new OppoNotch();
        }
    }

    public static boolean isHuaweiOrHonor() {
        return manufacturer != null && (manufacturer.contains("huawei") || manufacturer.contains("honor"));
    }

    public static boolean isXiaomi() {
        return manufacturer != null && manufacturer.contains("xiaomi");
    }

    public static boolean isVivo() {
        return manufacturer != null && manufacturer.contains("vivo");
    }

    public static boolean isOppo() {
        return manufacturer != null && manufacturer.contains("oppo");
    }

    public static boolean isMeizu() {
        return manufacturer != null && manufacturer.contains("meizu");
    }

    private static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= 28;
    }

    /**
     * 让Activity可以延伸到刘海区.
     * @return
     *  -1：检测刘海工具类初始化异常
     *  -2：设备非刘海屏，不需要设置
     *  -3：非法参数
     *   1：设置成功
     */
    public static int enableNotchDisplay(Activity activity){
        if (activity == null) {
            return -3;
        }
        if (impl == null) {
            return -1;
        }
        // The window is set before the notch check, which runs against it.
        impl.setWindow(activity.getWindow());
        if (!impl.isNotchScreen2()) {
            return -2;
        }
        impl.setFullScreen(true);
        return 1;
    }

    /**
     * 获取手机的刘海信息
     *
     * @return 手机刘海的尺寸
     */
    public static NotchSize getNotchInfo(Context context) {
        NotchSize notchSize = new NotchSize();

        if (impl == null) {
            return notchSize;
        }
        if (impl.getWindow() == null) {
            return notchSize;
        }
        if (!impl.isNotchScreen2()) {
            return notchSize;
        }

        NotchSize ret = null;
        try {
            ret = impl.getNotchSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == null) {
            ret = new NotchSize();
        }

        // A zero height, including the empty size used when getNotchSize threw or returned null,
        // is replaced by the status bar height.
        if (ret.getHeight()==0){
            ret.setHeight(DensityUtil.getStatusBarHeightByContext(context));
        }

        return ret;
    }
}
