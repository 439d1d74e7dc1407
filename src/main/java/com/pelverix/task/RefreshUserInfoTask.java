/*
 * Optionally runs SyncFlagCheckRunnable first, then loads the user's discount through the
 * UserService singleton, stores it in AppPreferences when present and returns it. Failures in
 * either step are printed rather than thrown, so the result is null when the load fails.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.AppPreferences;

import app.api.UserService;
import recharge.Discount;

public class RefreshUserInfoTask extends BaseRoboAsyncTask {

	private final boolean syncFlag;

	public RefreshUserInfoTask(Context context,boolean syncFlag) {
		super(context);
		this.syncFlag=syncFlag;
	}

	@Override
	protected Object run() throws Exception {
		return refresh();
	}
	protected Discount refresh() throws Exception {
		if(syncFlag) {
			try {
				new SyncFlagCheckRunnable().run();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		Discount rd=null;
		try {
			rd = UserService.getInstance().loadUserDiscount();
		}catch (Exception e){
			e.printStackTrace();
		}
		if(rd!=null) {
			AppPreferences.setRdInfo(rd);
		}
		return rd;
	}

}
