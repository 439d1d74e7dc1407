/*
 * Adds one full-screen, translucent overlay window, inflated from a layout, and removes it again.
 * The overlay takes no touches and no focus. All state is static and shared: show sets the flag
 * and stores the window manager and view, and hide removes the view only while it is shown, then
 * clears both. The times of the last show and hide are kept, so their gap can be reported as a
 * duration that is never negative.
 */
package com.pelverix.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.core.sdk.core.Logger;
import com.pelverix.R;

/**
 * 全局背景
 */
public class WindowOverlayUtil {

    private static WindowManager windowManager = null;
    private static View overlayView = null;
    /**
     * Volatile, so that a change made on one thread is seen by reads on other threads.
     */
    private volatile static Boolean shown=false;
    private volatile static long shownTime = 0;
    private volatile static long hiddenTime = 0;

    public static void show(Context context) {
        if (shown) {
            Logger.i("WindowUtils", "return cause already shown");
            return;
        }
        // The flag is set before the view is added, so repeat calls return early.
        shown=true;
        // 获取application的Context
        Context appContext = context.getApplicationContext();
        // 获取WindowManager
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(appContext);
        // 获取浮动窗口视图所在布局
        overlayView = inflater.inflate(R.layout.layout_global_bg, null);

        // 设置LayoutParams相关参数
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // Chooses the window type by API level: TYPE_APPLICATION_OVERLAY from Oreo on,
        // TYPE_SYSTEM_ALERT before that.
        if (ActivityHelper.isAtLeastOreo()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Touches pass through to the windows below, and the overlay never takes focus, so it only
        // draws.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;

        windowManager.addView(overlayView, layoutParams);
        shownTime=System.currentTimeMillis();
    }

    public static void hide() {
        // Logs before the check, so a call made while nothing is shown is still recorded.
        Logger.i("WindowUtils", "hide " + shown + ", " + overlayView);
        if ((shown) && (overlayView != null)) {
            Logger.i("WindowUtils", "hidePopupWindow");
            windowManager.removeView(overlayView);
            shown=false;
        }
        // The hide time is recorded even when nothing was shown.
        hiddenTime=System.currentTimeMillis();
        windowManager = null;
        overlayView = null;
    }

    public static boolean isShown() {
        return shown;
    }

    public static long getShownDuration() {
        long time = hiddenTime - shownTime;
        // For example, shown at 1000 and hidden at 4000 gives 3000. After a new show with no hide
        // yet, the hide time is older than the show time, so the result is 0.
        return time < 0 ? 0 : time;
    }
}
