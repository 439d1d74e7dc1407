/*
 * Notch handling for MIUI. Detection reads the ro.miui.notch system property through a reflective
 * SystemProperties.getInt call. The size comes from the notch_height and notch_width dimension
 * resources of the android package. Full-screen mode adds or clears two extra window flags through
 * reflection on Window. Reflection failures are caught, giving false or no change, and an absent
 * resource leaves that dimension at 0.
 */
package app.notch;

import android.content.Context;
import android.view.Window;

import java.lang.reflect.Method;

public class MiuiNotch extends NotchImpl {
    @Override
    public boolean isNotchScreen2() {
        Window window = getWindow();
        if (window == null) {
            return false;
        }
        boolean result = false;
        try {
            Class<?> c = window.getContext().getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            // The property defaults to 0 when unset, and only exactly 1 counts as a notch.
            int isNotch = (int) (get.invoke(c, "ro.miui.notch", 0));
            result = isNotch == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setFullScreen(boolean fullScreenEnable) {
        try {
            Window w = getWindow();
            if (fullScreenEnable) {
                setFullScreenFlags(w);
            } else {
                clearFullScreenFlags(w);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取刘海屏幕的具体尺寸
     */
    @Override
    public NotchSize getNotchSize() {
        Window window = getWindow();
        NotchSize notchSize = new NotchSize();
        // A missing window or context returns a 0x0 size.
        if (window == null) {
            return notchSize;
        }
        Context context = window.getContext();
        if (context == null) {
            return notchSize;
        }
        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, so height and width are each
        // set only when found, independently of each other.
        if (resourceId > 0) {
            int notchHeight = context.getResources().getDimensionPixelSize(resourceId);
            notchSize.setHeight(notchHeight);
        }
        int resourceWidth = context.getResources().getIdentifier("notch_width", "dimen", "android");
        if (resourceWidth > 0) {
            int notchWidth = context.getResources().getDimensionPixelSize(resourceWidth);
            notchSize.setWidth(notchWidth);
        }
        return notchSize;
    }

    private static void setFullScreenFlags(Window mWindow) {
        if (mWindow == null) {
            return;
        }

        try {
            final int FLAG_NOTCH_PROP = 0x00000100;
            final int FLAG_NOTCH_PORTRAIT = 0x00000200;

            // getMethod finds only public methods; when addExtraFlags is absent the exception is
            // caught and the window is left unchanged.
            Method mMethod = Window.class.getMethod("addExtraFlags", int.class);
            mMethod.setAccessible(true);
            // Both bits are set together here and cleared together in clearFullScreenFlags, so the
            // two flag lists must stay identical.
            mMethod.invoke(mWindow, FLAG_NOTCH_PROP | FLAG_NOTCH_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearFullScreenFlags(Window mWindow) {
        if (mWindow == null) {
            return;
        }

        try {
            final int FLAG_NOTCH_PROP = 0x00000100;
            final int FLAG_NOTCH_PORTRAIT = 0x00000200;

            Method mMethod = Window.class.getMethod("clearExtraFlags", int.class);
            mMethod.setAccessible(true);
            mMethod.invoke(mWindow, FLAG_NOTCH_PROP | FLAG_NOTCH_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
