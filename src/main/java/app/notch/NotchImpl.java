/*
 * Default notch handling that vendor subclasses override. The window is held through a weak
 * reference, so this object does not keep it alive. isNotchScreen2 checks the platform
 * DisplayCutout on API 28 and later, and falls back to a brand-specific check chosen by
 * NotchHelper when none is found. getNotchSize measures the cutout through the decor view that
 * isNotchScreen2 recorded, so the expected order is setWindow, then isNotchScreen2, then
 * getNotchSize. setFullScreen switches the cutout layout mode, and only on API 28 and later.
 */
package app.notch;

import android.content.pm.PackageManager;
import android.graphics.Region;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.core.sdk.core.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class NotchImpl {
    private static final String TAG = NotchImpl.class.getSimpleName();
    /**
     * Once the window is garbage collected, getWindow returns null and every method treats it as
     * having no window.
     */
    protected WeakReference<Window> windowRef;
    private WeakReference<View> decorViewRef = null;

    /**
     * decorViewRef is not reset here; isNotchScreen2 replaces it when the decor view differs.
     */
    public void setWindow(Window window) {
        windowRef = new WeakReference<Window>(window);
    }

    public Window getWindow() {
        return windowRef == null ? null : windowRef.get();
    }

    public boolean isNotchScreen2() {
        Window window = getWindow();
        if (window == null) {
            Logger.e(TAG, "isNotchScreen(),Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + ",window is null");
            return false;
        }
        boolean ret = false;
        View decorView = window.getDecorView();
        String tips = "";
        // Below API 28, or when the decor view is null, ret stays false and only the brand checks
        // decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (decorView != null) {
                // Recorded on API 28+ with a decor view, and replaced when the decor view changes.
                // getNotchSize reads it, so isNotchScreen2 must have run first.
                if (decorViewRef == null || decorViewRef.get() != decorView) {
                    decorViewRef = new WeakReference<View>(decorView);
                }
                // getRootWindowInsets returns null while the view is not attached, so calling this
                // too early finds no cutout here and relies on the brand checks.
                WindowInsets wi = decorView.getRootWindowInsets();
                DisplayCutout dc = wi != null ? wi.getDisplayCutout() : null;
                if (wi == null) {
                    tips = "wi is null";
                } else if (dc == null) {
                    tips = "dc is null";
                }
                ret = dc != null;
            }
        }
        // Brand checks run only when the platform found no cutout. The first matching brand
        // decides, and an unrecognised brand stays false.
        if (!ret) {
            if (NotchHelper.isXiaomi()) {
                ret = isMiuiNotch();
            } else if (NotchHelper.isVivo()) {
                ret = isVivoNotch();
            } else if (NotchHelper.isOppo()) {
                ret = isOppoNotch();
            } else if (NotchHelper.isHuaweiOrHonor()) {
                ret = isHuaweiNotch();
            }
        }
        Logger.e(TAG, "isNotchScreen(),Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + ",ret=" + ret + ",tips=" + tips);
        return ret;
    }

    public NotchSize getNotchSize() {
        NotchSize ns = new NotchSize();
        // The size reflects the decor view recorded by the last isNotchScreen2 call, not
        // necessarily the current window's.
        View decorView = decorViewRef.get();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (decorView != null) {
                WindowInsets wi = decorView.getRootWindowInsets();
                DisplayCutout dc = wi != null ? wi.getDisplayCutout() : null;
                if (dc != null) {
                    try {
                        // Width and height come from the bounding rectangle of the returned
                        // region. For example, left 400, right 680, top 0, bottom 80 gives 280x80.
                        // Any failure leaves 0x0.
                        Class<DisplayCutout> cls = (Class<DisplayCutout>) Class.forName(DisplayCutout.class.getName());
                        Method getBound = cls.getMethod("getBounds");
                        Region r = (Region) getBound.invoke(dc);
                        int w = r.getBounds().right - r.getBounds().left;
                        int h = r.getBounds().bottom - r.getBounds().top;
                        ns.setWidth(w);
                        ns.setHeight(h);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ns;
    }

    public void setFullScreen(boolean fullScreenEnable) {
        try {
            Window window = getWindow();
            if (fullScreenEnable) {
                setFullScreenFlags(window);
            } else {
                clearFullScreenFlags(window);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setFullScreenFlags(Window mWindow) {
        if (mWindow == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Logger.e(TAG, "setFullScreenWindowLayoutInDisplayCutout()");
                View decorView = mWindow.getDecorView();
                int flags = 0;
                // These two flags replace any system UI visibility flags set before. The content
                // is then allowed into the short-edge cutout area.
                flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(flags);
                WindowManager.LayoutParams lp = mWindow.getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                mWindow.setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearFullScreenFlags(Window mWindow) {
        if (mWindow == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Logger.e(TAG, "setNotFullScreenWindowLayoutInDisplayCutout()");
                // Clearing resets only the cutout mode to NEVER; the system UI flags set by
                // setFullScreenFlags are left as they are.
                WindowManager.LayoutParams lp = mWindow.getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                mWindow.setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same check as MiuiNotch: the ro.miui.notch property must equal 1.
     */
    private boolean isMiuiNotch() {
        Window window = getWindow();
        if (window == null) {
            return false;
        }
        boolean result = false;
        try {
            Class<?> c = window.getContext().getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            int isNotch = (int) (get.invoke(c, "ro.miui.notch", 0));
            result = isNotch == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only when the package manager reports this system feature; a missing window or any
     * exception gives false.
     */
    public boolean isOppoNotch() {
        Window window = getWindow();
        if (window == null) {
            return false;
        }
        boolean result = false;
        try {
            PackageManager packageManager = window.getContext().getPackageManager();
            result = packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Queries FtFeature.isFeatureSupport with a fixed code through reflection; a missing window or
     * a reflection failure gives false.
     */
    public boolean isVivoNotch() {
        boolean result = false;
        try {
            Window window = getWindow();
            if (window == null) {
                return false;
            }
            Class<?> c = window.getContext().getClassLoader().loadClass("android.util.FtFeature");
            Method get = c.getMethod("isFeatureSupport", int.class);
            result = (boolean) (get.invoke(c, 0x00000020));
            Logger.e(TAG, "isNotchScreen(),ret=" + result);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "isNotchScreen(),errMsg=", e);
        }
        return result;
    }

    /**
     * Same static HwNotchSizeUtil.hasNotchInScreen call as HuaweiNotch; false when the class or
     * method is unavailable.
     */
    public boolean isHuaweiNotch() {
        Window window = getWindow();
        if (window == null) {
            return false;
        }
        boolean hasNotchInScreen = false;
        try {
            Class<?> c = window.getContext().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = c.getMethod("hasNotchInScreen");
            get.setAccessible(true);
            hasNotchInScreen = (boolean) get.invoke(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNotchInScreen;
    }
}
