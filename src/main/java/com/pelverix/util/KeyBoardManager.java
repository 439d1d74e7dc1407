/*
 * Shows and hides the soft keyboard through one InputMethodManager held in a lazily created
 * singleton, and reports keyboard visibility by watching window layout. getInstance must run
 * before the instance methods so imManager is set. The service comes from the first context passed
 * and is kept for later calls. Exceptions from the input method calls are logged rather than
 * thrown.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import commonutil.DensityUtil;

public class KeyBoardManager {

    private static KeyBoardManager mKeyBoardManager;
    private static InputMethodManager imManager;

    private KeyBoardManager() {
    }

    public static KeyBoardManager getInstance(Context context) {
        if (mKeyBoardManager == null) {
            mKeyBoardManager = new KeyBoardManager();
        }
        if (imManager == null) {
            imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return mKeyBoardManager;
    }

    public void showSoftInput(EditText edit) {
        try {
            // The field is made focusable and focused first so the keyboard opens for it.
            edit.setFocusable(true);
            edit.setFocusableInTouchMode(true);
            edit.requestFocus();
            imManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSoftInputFromWindow(IBinder token) {
        try {
            imManager.hideSoftInputFromWindow(token, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSoftInputFromAct(Activity act) {
        try {
            // getCurrentFocus may return null, which hideSoftInputFromView ignores.
            hideSoftInputFromView(act.getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSoftInputFromView(View v) {
        if (v == null) {
            return;
        }
        try {
            imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface SoftKeyboardListener {

        /**
         * Notifies that the soft keyboard was shown or hidden.
         * 
         * @param keyboardHeight The keyboard height, or 0 when hidden.
         * @param visible Whether the keyboard is shown.
         */
        void onKeyboardChanged(int keyboardHeight, boolean visible);
    }

    /**
     * Read on the first observeSoftKeyboard call and reused by every later one.
     */
    private static int statusBarHeight = 0;

    public static void observeSoftKeyboard(Activity activity, final SoftKeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        if (statusBarHeight == 0) {
            statusBarHeight = DensityUtil.getStatusBarHeight(activity);
        }
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int  flag = -1;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // The offset is the root view height minus the visible frame height. Over 100 px
                // counts as a keyboard and is reported minus the status bar. Example: root 1920
                // and a visible frame from 72 to 1100 give 892, reported as 820 with a 72 px
                // status bar. It runs on every layout pass, so the listener may get the same state
                // many times.
                int heightOffset = decorView.getRootView().getHeight() - (rect.bottom - rect.top);
                
                if (heightOffset > 100) {
                    heightOffset = heightOffset - statusBarHeight;
                    listener.onKeyboardChanged(heightOffset, true);
                } else {
                    listener.onKeyboardChanged(0, false);
                }

            }
        });
    }

}
