/*
 * Shows at most one network-error prompt at a time, tracked by a static status flag that every
 * call shares. The flag is set to showing when create runs, not when the dialog is shown, so a
 * created dialog that is never dismissed keeps later calls returning null. Either button or any
 * dismissal puts the flag back to dismissed. The positive button leads the user to network
 * settings.
 */
package app.dialog;

import commonutil.IntentUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class NetworkErrorDialog extends AlertDialog {
    public enum DialogStatus {
        showing, dismissed;
    }

    /**
     * Static, so one flag covers all contexts and all callers.
     */
    private static DialogStatus status = DialogStatus.dismissed;

    /**
     * 获取实例
     */
    public static AlertDialog create(final Context context, String title, String msg) {
        // Callers must handle a null result while an earlier prompt is still marked showing.
        if (status == DialogStatus.showing)
            return null;
        status = DialogStatus.showing;
        AlertDialog dialog = ShieldBackDialog.create(context);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        // Not cancelable, so back or an outside touch does not close it; only the buttons or a
        // dismiss() call do.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "设置网络",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        status = DialogStatus.dismissed;
                        dialog.dismiss();
                        // Started through the captured context after the dialog is dismissed.
                        context.startActivity(IntentUtil.createNetworkSettingIntent());
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        status = DialogStatus.dismissed;
                        dialog.dismiss();
                    }
                });
        // Resets the flag for dismissals that do not come through either button, such as dismiss()
        // from code.
        dialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                status = DialogStatus.dismissed;
            }
        });
        return dialog;
    }

    protected NetworkErrorDialog() {
        super(null);
    }
}
