/*
 * Notch handling for OPPO. Detection checks a system feature through the package manager. The size
 * is parsed from the ro.oppo.screen.heteromorphism system property, read reflectively through
 * SystemProperties.get. An empty property yields 0x0. Full-screen behaviour comes unchanged from
 * NotchImpl.
 */
package app.notch;

import commonutil.StringUtil;

import android.content.pm.PackageManager;
import android.view.Window;

import com.core.sdk.core.Logger;

import java.lang.reflect.Method;

public class OppoNotch extends NotchImpl {
    @Override
    public boolean isNotchScreen2() {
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

    @Override
    public NotchSize getNotchSize() {
        NotchSize notchSize = new NotchSize();
        // An empty string comes back when the property is unset or the reflective read fails,
        // which yields 0x0.
        String ret = getSystemProperty("ro.oppo.screen.heteromorphism");
        if (StringUtil.isEmpty(ret)) {
            return notchSize;
        }
        // After the brackets are stripped, the value must have the form "x1,y1:x2,y2" with integer
        // parts. For example, "[378,0:702,80]" gives 324 wide and 80 high. A value without ':' or
        // a comma pair makes the indexing or parsing throw out of this method, since nothing here
        // catches it.
        ret = ret.replace("[", "");
        ret = ret.replace("]", "");
        String[] pair = ret.split(":");
        String pair0 = pair[0];
        String pair1 = pair[1];
        if (StringUtil.isEmpty(pair0) || StringUtil.isEmpty(pair1)) {
            return notchSize;
        }

        String[] xy = pair0.split(",");
        String[] xy2 = pair1.split(",");

        int x1 = Integer.parseInt(xy[0]);
        int y1 = Integer.parseInt(xy[1]);
        int x2 = Integer.parseInt(xy2[0]);
        int y2 = Integer.parseInt(xy2[1]);
        int width = x2 - x1;
        int heigth = y2 - y1;
        notchSize.setHeight(heigth);
        notchSize.setWidth(width);
        return notchSize;
    }

    private static String getSystemProperty(String propName) {
        String line;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method mMethod = c.getMethod("get", String.class);
            mMethod.setAccessible(true);
            // The receiver argument is ignored because get is static; any failure is logged and
            // mapped to "".
            line = (String) mMethod.invoke(c.newInstance(), propName);
        } catch (Exception ex) {
            Logger.e("error", "get error() ", ex);
            line = "";
        }
        return line;
    }

}
