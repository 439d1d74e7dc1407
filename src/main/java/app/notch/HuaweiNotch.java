/*
 * Notch handling through Huawei system classes reached by reflection. Detection calls
 * HwNotchSizeUtil.hasNotchInScreen, and the size reads the int pair returned by its getNotchSize.
 * Full-screen mode adds or clears one vendor flag through a LayoutParamsEx wrapper built around
 * the window's attributes. Every reflective call catches its exceptions, so where those classes
 * are absent, detection is false, the size is 0x0 and toggling has no effect.
 */
package app.notch;

import android.view.Window;
import android.view.WindowManager;

import com.core.sdk.core.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class HuaweiNotch extends NotchImpl {
    @Override
    public boolean isNotchScreen2() {
        Window window = getWindow();
        if (window == null) {
            return false;
        }
        boolean hasNotchInScreen = false;
        try {
            Class<?> c = window.getContext().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = c.getMethod("hasNotchInScreen");
            get.setAccessible(true);
            // The static method is invoked with the Class object as receiver, which reflection
            // ignores for static methods. Any lookup or call failure leaves the result false.
            hasNotchInScreen = (boolean) get.invoke(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNotchInScreen;
    }

    @Override
    public void setFullScreen(boolean fullScreenEnable) {
        try {
            Window w = getWindow();
            if (fullScreenEnable) {
                // A null window is passed through, and both helpers return early for it.
                setFullScreenFlags(w);
            } else {
                clearFullScreenFlags(w);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setFullScreenFlags(Window window) {

        if (window == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The same flag value is added here and cleared in clearFullScreenFlags, so the two
        // constants must stay equal.
        final int FLAG_NOTCH_SUPPORT = 0x00010000;
        try {
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            // The flag goes through the wrapper around the current attributes object; no
            // setAttributes call follows here.
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearFullScreenFlags(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        final int FLAG_NOTCH_SUPPORT = 0x00010000;
        try {
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("clearHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public NotchSize getNotchSize() {
        NotchSize notchSize = new NotchSize();
        // The {0, 0} default means a failed lookup reports 0x0. Without a window, the class is
        // loaded through Class.forName instead of the window's class loader.
        int[] ret = new int[]{0, 0};
        try {
            Window window = getWindow();
            Class HwNotchSizeUtil = null;
            if (null != window) {
                HwNotchSizeUtil = window.getContext().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            } else {
                HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            }
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            Logger.e("test", "getNotchSize Exception");
        }
        notchSize.setWidth(ret[0]);
        notchSize.setHeight(ret[1]);
        return notchSize;
    }
}
