package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * The click of a dialog's button: closes the dialog and tells the callback, onOK for the button
 * that confirms (which 1) and onCancel for any other, with the dialog's bundle.
 */
public class ConfirmDialog implements View.OnClickListener {

    public interface DialogCallback {
        void onOK(Bundle extra);

        void onCancel(Bundle extra);
    }

    private final DialogCallback callback;
    private final int which;
    private final Bundle params;
    private final Dialog dialog;

    public ConfirmDialog(DialogCallback callback, int which, Bundle params, Dialog dialog) {
        this.callback = callback;
        this.which = which;
        this.params = params;
        this.dialog = dialog;
    }

    public Bundle getParams() {
        return params;
    }

    @Override
    public void onClick(View view) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (callback == null) {
            return;
        }
        if (which == 1) {
            callback.onOK(params);
        } else {
            callback.onCancel(params);
        }
    }
}
