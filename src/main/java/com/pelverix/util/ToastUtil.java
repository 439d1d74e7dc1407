/*
 * Each show call posts to the main thread. There it cancels the previous toast and builds a new
 * one on the application context through ToastFactory, so at most one toast from here is showing
 * at a time. Before display, the static style fields are applied to the toast's message TextView
 * and root view. When the toast has no view, the platform toast is shown as it is.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.base.SupperApplication;

/**
 * Shows one toast at a time on the main thread; below API 25 by adding the toast's view to the
 * window manager itself rather than calling Toast.show(). The styling fields hold -1, or
 * -0x1000001 for colours, to mean "not set".
 */
public class ToastUtil {

    /**
     * Replaced only inside the posted runnable; cancel() may also read it from the caller's
     * thread.
     */
    private static ToastDisplay currentToast;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static int gravity = -1, xOffset = -1, yOffset = -1, backgroundColor = -0x1000001, backgroundRes = -1, textColor = -0x1000001, textSize = -1;

    public static void show(CharSequence msg) {
        // A null message is shown as the text "null", always with LENGTH_LONG.
        showToast(msg == null ? "null" : msg, Toast.LENGTH_LONG);
    }

    /**
     * Callers pass their context; the toast is always made on the application context.
     */
    public static void show(Context context, CharSequence msg) {
        show(msg);
    }

    public static void show(Context context, CharSequence msg, int duration) {
        showToast(msg == null ? "null" : msg, duration);
    }

    public static void cancel() {
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    private static void showToast(final CharSequence msg, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling first removes the previous toast's window before the new one is
                // added, so two toasts never overlap.
                cancel();
                currentToast = ToastFactory.create(SupperApplication.getInstance(), msg, duration);
                // Since Android 11 a text toast has no view of its own: the system shows it.
                if (currentToast.getView() == null) {
                    ((BaseToast) currentToast).toast.show();
                    return;
                }
                // android.R.id.message is the TextView inside the platform toast layout that
                // carries the text.
                TextView message = (TextView) currentToast.getView().findViewById(android.R.id.message);
                // Set the Toast text color and size
                if (textColor != -0x1000001) {
                    message.setTextColor(textColor);
                }
                if (textSize != -1) {
                    message.setTextSize(textSize);
                }
                // Set the position of the Toast
                if (gravity != -1 || xOffset != -1 || yOffset != -1) {
                    // If any of the three is set, all three are passed, so the unset ones go in as
                    // -1.
                    currentToast.setGravity(gravity, xOffset, yOffset);
                }
                applyBackground(message);
                currentToast.show();
            }
        });
    }

    private static void applyBackground(TextView message) {
        // A background resource takes precedence over a colour. The message view is made
        // transparent so that only the root background shows.
        if (backgroundRes != -1) {
            currentToast.getView().setBackgroundResource(backgroundRes);
            message.setBackgroundColor(Color.TRANSPARENT);
        } else if (backgroundColor != -0x1000001) {
            View v = currentToast.getView();
            Drawable toastDrawable = v.getBackground();
            Drawable messageDrawable = message.getBackground();
            if (toastDrawable != null && messageDrawable != null) {
                // SRC_IN paints backgroundColor only where the drawable already has pixels, so its
                // outline is kept.
                toastDrawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
                message.setBackgroundColor(Color.TRANSPARENT);
            } else if (toastDrawable != null) {
                toastDrawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
            } else if (messageDrawable != null) {
                messageDrawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
            } else {
                // When neither view has a drawable, a flat colour is set on the root.
                v.setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * Shared by showToast and WindowToast, so callers do not depend on how a toast reaches the
     * screen.
     */
    interface ToastDisplay {
        void show();

        void cancel();

        View getView();

        void setGravity(int gravity, int xOffset, int yOffset);
    }

    abstract static class BaseToast implements ToastDisplay {

        /**
         * Set to null by WindowToast.cancel, so an instance cannot be shown again after it has
         * been cancelled.
         */
        Toast toast;

        BaseToast(Toast toast) {
            this.toast = toast;
        }

        @Override
        public View getView() {
            return toast.getView();
        }

        @Override
        public void setGravity(int gravity, int xOffset, int yOffset) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }

    static class WindowToast extends BaseToast {

        private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        private WindowManager windowManager;
        private View toastView;

        WindowToast(Toast toast) {
            super(toast);
        }

        @Override
        public void show() {
            if ((toastView = toast.getView()) == null) {
                return;
            }
            Context context = toast.getView().getContext();
            // Window type depends on the API level. From API 25 a toast window needs the token that
            // only the system gives its own toast, so the styled toast is shown by the system.
            if (Build.VERSION.SDK_INT < 25) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                toast.show();
                return;
            }
            Configuration config = context.getResources().getConfiguration();
            int gravity;
            if (Build.VERSION.SDK_INT >= 17) {
                // Window params need absolute gravity, so START and END are resolved to LEFT and
                // RIGHT from the layout direction.
                gravity = Gravity.getAbsoluteGravity(toast.getGravity(), config.getLayoutDirection());
            } else {
                gravity = toast.getGravity();
            }
            layoutParams.y = toast.getYOffset();
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = android.R.style.Animation_Toast;
            layoutParams.setTitle("ToastWithoutNotification");
            layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            layoutParams.gravity = gravity;
            // FILL gravity alone does not stretch a window, so a weight of 1 is set on that axis.
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
                layoutParams.horizontalWeight = 1.0f;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
                layoutParams.verticalWeight = 1.0f;
            }
            layoutParams.x = toast.getXOffset();
            layoutParams.packageName = SupperApplication.getInstance().getPackageName();
            try {
                if (windowManager != null) {
                    // A failed addView is swallowed, and the delayed cancel below still runs.
                    windowManager.addView(toastView, layoutParams);
                }
            } catch (Exception e) {

            }
            // The view is removed after 2000 ms for LENGTH_SHORT and after 3500 ms for anything
            // else.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If this toast was already cancelled, windowManager and toast are null, so
                    // this second cancel does nothing.
                    cancel();
                }
            }, toast.getDuration() == Toast.LENGTH_SHORT ? 2000 : 3500);
        }

        @Override
        public void cancel() {
            try {
                if (windowManager != null) {
                    windowManager.removeViewImmediate(toastView);
                }
                if (toast != null) {
                    toast.cancel();
                }
            } catch (Exception e) {

            }
            toastView = null;
            windowManager = null;
            toast = null;
        }
    }

    static class ToastFactory {

        static ToastDisplay create(Context context, CharSequence message, int duration) {
            // Every toast is wrapped as a WindowToast, whose show picks the display path by API
            // level.
            return new WindowToast(makeToast(context, message, duration));
        }

        private static Toast makeToast(Context context, CharSequence message, int duration) {
            Toast toast = Toast.makeText(context, "", duration);
            toast.setText(message);
            return toast;
        }
    }
}
