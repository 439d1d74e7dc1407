/*
 * AlertDialog subclass that takes over the first back-key press. If shieldBack is set, the press
 * is swallowed. If not, a registered BackKeyListener decides the result. With neither, the default
 * dialog handling runs. The static factory and the nested builder both choose the Holo light theme
 * on API 14 and above, and the platform default below that. The builder inherits
 * AlertDialog.Builder's create, so it builds plain AlertDialogs without this back-key handling.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

/**
 * 屏蔽后退键
 */
public class ShieldBackDialog extends AlertDialog {

    public interface BackKeyListener {
        /**
         * Its return value becomes onKeyDown's result for the back key, and the default handling
         * is skipped.
         */
        boolean onBack();
    }

    /**
     * Takes priority over the listener when true.
     */
    private boolean shieldBack = false;//是否屏蔽返回键
    private BackKeyListener onKeyDownBackListener;

    private ShieldBackDialog(Context context, int theme) {
        super(context, theme);
    }

    private ShieldBackDialog(Context context) {
        super(context);
    }

    public void setShieldBack(boolean shield) {
        this.shieldBack = shield;
    }

    /**
     * 获取实例
     */
    public static AlertDialog create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ShieldBackDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            return new ShieldBackDialog(context);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial press is handled here; held-key repeats and other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(shieldBack){
                // Returning true consumes the press, so super never gets the chance to cancel the
                // dialog.
                return true;
            }
            if (onKeyDownBackListener != null) {
                return this.onKeyDownBackListener.onBack();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 监听键盘keyDown事件
     *
     * @param listener keyDown事件
     */
    public void setOnKeyDownBackListener(BackKeyListener listener) {
        this.onKeyDownBackListener = listener;
    }


    public static class ShieldBackDialogBuilder extends android.app.AlertDialog.Builder {

        /**
         * 获取实例
         */
        public static ShieldBackDialogBuilder create(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return new ShieldBackDialogBuilder(context, AlertDialog.THEME_HOLO_LIGHT);
            } else {
                return new ShieldBackDialogBuilder(context);
            }
        }

        private ShieldBackDialogBuilder(Context context, int theme) {
            super(context, theme);
        }

        private ShieldBackDialogBuilder(Context context) {
            super(context);
        }
    }
}
