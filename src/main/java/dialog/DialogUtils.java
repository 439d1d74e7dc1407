package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The dismiss of a message dialog: hands the context and the dialog's bundle to the caller's
 * listener, whether the button, back or a tap outside closed it.
 */
public class DialogUtils implements DialogInterface.OnDismissListener {

    public interface DialogCloseListener {
        void onDismiss(Context context, Bundle bundle);
    }

    private final Context context;
    private final DialogCloseListener listener;
    private final Bundle params;

    public DialogUtils(Context context, DialogCloseListener listener, Bundle params) {
        this.context = context;
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onDismiss(context, params);
        }
    }
}
