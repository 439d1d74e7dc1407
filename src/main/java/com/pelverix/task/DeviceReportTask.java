package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.AppTask;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import app.api.UserService;
import com.pelverix.util.old.DeviceUtil;

public class DeviceReportTask extends BaseRoboAsyncTask {

	@Inject
	UserService apiService;

	private AppTask task;

	public DeviceReportTask(Context context,AppTask task) {
		super(context);
		this.task=task;
	}

	@Override
	protected Object run() throws Exception {
		return fetchWithDevice();
	}

	/**
	 * Requires a locally stored user and otherwise throws with a login prompt. Sends the task id,
	 * the device IMEI and the user id.
	 */
	protected String fetchWithDevice() throws Exception {
		UserInfo userInfo= AppPreferences.getUserInfo();
		if(userInfo==null){
			throw new Exception("请先登录!");
		}
		String deviceInfo = DeviceUtil.getIMEI(getContext());
		return apiService.registerByOpenId(String.valueOf(task.getId()), deviceInfo, userInfo.getUserID());
	}

	public AppTask getBook() {
		return task;
	}

}
