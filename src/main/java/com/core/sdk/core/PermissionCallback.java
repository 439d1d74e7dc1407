/*
 * Handles a dialog dismissal, given the index and Bundle bound to that dialog.
 */
package com.core.sdk.core;

import android.content.DialogInterface;
import android.os.Bundle;

public interface PermissionCallback {
	/**
	 * @return true表示已处理
	 */
	boolean onDismiss(int index, DialogInterface dialog, Bundle params);
}
