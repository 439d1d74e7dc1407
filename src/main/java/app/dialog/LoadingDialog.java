/*
 * Builds loading dialogs from the back-key-aware dialog factory, inflating a progress layout as
 * their content. Both factories return the factory's AlertDialog, not a LoadingDialog instance.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.core.sdk.R;

public class LoadingDialog extends ProgressDialog {
    /**
     * 获取实例
     */
    public static AlertDialog create(Context context, CharSequence charSequence) {
            AlertDialog dialog = ShieldBackDialog.create(context);
            dialog.setInverseBackgroundForced(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the view is attached only through setView below.
            View view = inflater.inflate(R.layout.layout_progress_dialog, null);
            dialog.setView(view);
            return dialog;
    }

    /**
     * 获取实例
     */
    public static AlertDialog create(Context context, boolean inReader) {
        AlertDialog dialog = ShieldBackDialog.create(context);
        dialog.setInverseBackgroundForced(true);
        View view;
        // A true inReader picks the night-variant layout; false gives the same layout as the other
        // overload.
        if (inReader) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.layout_progress_dialog_night, null);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.layout_progress_dialog, null);
        }
        dialog.setView(view);
        return dialog;
    }

    protected LoadingDialog() {
        super(null);
    }
}
