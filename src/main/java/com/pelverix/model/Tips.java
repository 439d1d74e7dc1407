/*
 * Shows a short message in a full-screen overlay window that animates in and out. makeTips
 * inflates tip_layout and stores showTime, and show adds that view to the WindowManager and sets
 * its text. After layout, the background expands in, ShowListener waits showTime ms and collapses
 * it, and DismissListener then removes the view. A Tips built by the constructor alone has no
 * view, so show does nothing.
 */
package com.pelverix.model;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.core.sdk.task.BackgroundTask;
import com.pelverix.R;
import com.pelverix.util.AnimEndListener;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ViewTransitionUtil;
import commonutil.DensityUtil;

public class Tips {
    private View mNextView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private int dp20;
    private int showTime = 0;

    @SuppressWarnings("deprecation")
    public Tips(Context context) {

        this.dp20 = DensityUtil.dip2px(context, 20);

        if (windowManager == null)
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowParams == null) {
            windowParams = new WindowManager.LayoutParams();
            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
            // versions use TYPE_SYSTEM_ALERT.
            if (DroidUtil.isAtLeastOreo()) {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // -1 is MATCH_PARENT, so the window fills the screen; the flags let it take no focus
            // or touches and keep the screen on while shown.
            windowParams.width = -1;
            windowParams.height = -1;
            windowParams.format = PixelFormat.TRANSLUCENT;
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

    }

    /**
     * Adds the same view each time, so call it again only after DismissListener has removed the
     * previous one.
     */
    public synchronized void show(String msg) {
        if (mNextView == null)
            return;
        windowManager.addView(mNextView, windowParams);

        final TextView bgView = (TextView) mNextView.findViewById(R.id.tip_layout_msg_bg);
        final TextView msgView = (TextView) mNextView.findViewById(R.id.tip_layout_msg_tv);

        msgView.setText(msg);

        // Posting waits for layout so getHeight is measured; a 40 px message height gives a start
        // size of 60 for the expand.
        msgView.post(new Runnable() {
            @Override
            public void run() {
                ViewTransitionUtil.expandIn(bgView, msgView, Math.round(msgView.getHeight() * 1.5), dp20, new ShowListener(bgView, msgView, showTime));
            }
        });
    }

    public static Tips makeTips(Context context, int showTime) {
        // The application context backs the WindowManager, while inflation uses the given context
        // for themed resources.
        Tips tips = new Tips(context.getApplicationContext());
        tips.mNextView = LayoutInflater.from(context).inflate(R.layout.tip_layout, null);
        tips.showTime = showTime;
        return tips;
    }

    private class ShowListener implements AnimEndListener {

        private long showTime;

        private TextView bgView;

        private TextView msgView;

        public ShowListener(TextView bgView, TextView msgView, long showTime) {
            this.bgView = bgView;
            this.msgView = msgView;
            this.showTime = showTime;
        }

        @Override
        public void animEnd() {
            // Waits showTime ms on the BackgroundTask handler before collapsing; a showTime of 0
            // collapses right away.
            BackgroundTask.getTaskHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Collapses with the expand sizes in reverse order, from dp20 back to 1.5
                    // times the height.
                    ViewTransitionUtil.collapseOut(bgView, msgView, dp20, Math.round(msgView.getHeight() * 1.5), new DismissListener());
                }
            }, showTime);
        }
    }


    private class DismissListener implements AnimEndListener {

        @Override
        public void animEnd() {
            // Ends the cycle by taking the overlay off the WindowManager, after which show can add
            // it again.
            windowManager.removeView(mNextView);
        }
    }

}
