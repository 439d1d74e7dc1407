/*
 * Reads the on/off switch for changing to a temporary account from local config and returns true
 * only when the stored value, trimmed, equals "1".
 */
package com.pelverix.task;

import android.content.Context;

import app.api.ConfigManager;
import commonutil.StringUtil;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

/**
 * 变成临时账号开关同步任务<br />
 */
public class UmengChangeToTempAccountLoadTask extends BaseRoboAsyncTask {

	public UmengChangeToTempAccountLoadTask(Context context) {
		super(context);
	}

	@Override
	public Object run() throws Exception {
		return loadTempAccountSwitch();
	}

	public Boolean loadTempAccountSwitch() throws Exception {
		UserInfo user = AppPreferences.getUserInfo();
		// A missing profile, or a user who is already temporary, gets false before config is read.
		if (user == null || user.isTempUser()) {
			return false;
		}
		String cfg =  ConfigManager.readLocalConfig(getContext(),"cfg_account_tmp_on_off_2");
		if(StringUtil.isEmpty(cfg)){
			return false;
		}
		return "1".equals(cfg.trim());
	}

	@Override
	protected boolean isOpened() {
		return false;
	}
}
