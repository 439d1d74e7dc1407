/*
 * Gates the IMEI upload on a background thread. startUpload requires the READ_PHONE_STATE
 * permission and a stored upload status other than 1, then starts a new thread whose run calls
 * uploadImei.
 */
package com.pelverix.task.init;

import android.Manifest;
import android.content.Context;

import com.core.sdk.core.Logger;
import com.pelverix.util.AppPreferences;

import pub.devrel.easypermissions.EasyPermissions;

public class ImeiUploadTask implements Runnable {
	private static final String tag = ImeiUploadTask.class.getSimpleName();
	private static final Object lock = new Object();

	@Override
	public void run() {
		uploadImei();
	}

	public static void startUpload(Context context, String from) {
		boolean hasPermission = EasyPermissions.hasPermissions(context,
				Manifest.permission.READ_PHONE_STATE);
		if (hasPermission) {
			int status = AppPreferences.getImeiUploadStatus();
			// Nothing shown sets this status, so every call made while it is not 1 starts its own
			// thread.
			if (status == 1) {
				Logger.e(tag, "startUploadImei(),from=" + from + ",upload_status="
						+ status + ",已经上传过了");
				return;
			}
			Logger.e(tag, "startUploadImei(),from=" + from + ",upload_status="
					+ status + ",开始上传");
			Thread thread = new Thread(new ImeiUploadTask());
			thread.start();
		}else{
			Logger.e(tag, "startUploadImei(),from=" + from + ",未获得IMEI权限~");
		}
	}

	private static void uploadImei() {
	}
}
