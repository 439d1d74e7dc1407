/*
 * Reads the SMS on/off switch from local config and returns true only when the value, after
 * StringUtil.replaceTrim_R_N, equals "1"; a read failure or an empty value yields false.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.ConfigManager;
import commonutil.StringUtil;

import com.pelverix.base.BaseRoboAsyncTask;

/**
 * 联通短信开关加载任务
 */
public class UmengLianTongOnOffLoadTask extends BaseRoboAsyncTask {

	public UmengLianTongOnOffLoadTask(Context context) {
		super(context);
	}

	@Override
	public Object run() throws Exception {
		return loadLianTongOnOff();
	}

	public Boolean loadLianTongOnOff() throws Exception {
		String cfg = null;
		try {
			cfg = ConfigManager.readLocalConfig(getContext(),
					"sms_liantong_onoff");
		} catch (Exception e) {

		}
		if (StringUtil.isEmpty(cfg)) {
			return false;
		}
		cfg = StringUtil.replaceTrim_R_N(cfg);
		return "1".equals(cfg);
	}

	@Override
	protected boolean isOpened() {
		return false;
	}

}
