package com.pelverix.fragment;

import android.support.v4.app.DialogFragment;

/**
 * The open and close buttons of a PermissionRequestDialog. The dialog stays on screen until the
 * listener dismisses it.
 */
public interface PermissionDialogListener {

    void onConfirm(DialogFragment fragment);

    void onCancel(DialogFragment fragment);
}
