/*
 * Adapts DialogInterface.OnDismissListener to PermissionCallback, forwarding each dismissal with
 * the index and Bundle fixed at construction.
 */
package com.core.sdk.core;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 对话框关闭时,以index和params回调PermissionCallback
 */
public class PermissionResultListener implements DialogInterface.OnDismissListener {
	private final int index;
	private final PermissionCallback callback;
	private final Bundle params;

	public PermissionResultListener(int index, PermissionCallback callback, Bundle params) {
		this.index = index;
		this.callback = callback;
		this.params = params;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A null callback makes dismissal a no-op, and the callback's boolean result is ignored.
		if (callback != null) {
			callback.onDismiss(index, dialog, params);
		}
	}
}
