/*
 * Notch detection for vivo only: it asks FtFeature.isFeatureSupport through reflection with a
 * fixed feature code and logs the answer. A missing window or a reflection failure gives false.
 * Size and full-screen behaviour come unchanged from NotchImpl.
 */
package app.notch;

import android.view.Window;

import com.core.sdk.core.Logger;

import java.lang.reflect.Method;

public class VivoNotch extends NotchImpl {
    private final String tag = "NotchImplByVivo";

    @Override
    public boolean isNotchScreen2() {
        boolean result = false;
        try {
            Window window = getWindow();
            if (window == null) {
                return false;
            }
            Class<?> c = window.getContext().getClassLoader().loadClass("android.util.FtFeature");
            Method get = c.getMethod("isFeatureSupport", int.class);
            result = (boolean) (get.invoke(c, 0x00000020));
            Logger.e(tag, "isNotchScreen(),ret=" + result);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(tag, "isNotchScreen(),errMsg=", e);
        }
        return result;
    }
}
