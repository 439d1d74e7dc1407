package com.pelverix.fragment;

import android.support.v4.app.DialogFragment;

/**
 * The two answers of a CirclePublicChoiceDialog. The dialog is already dismissed when either runs.
 */
public interface DialogChoiceListener {

    void onOk(DialogFragment dialogFragment);

    void onCancel(DialogFragment dialogFragment, Object o);
}
