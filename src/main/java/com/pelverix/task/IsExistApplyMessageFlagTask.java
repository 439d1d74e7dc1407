/*
 * Reports whether an apply message exists for the user, as a Boolean from the injected user
 * service.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.FeatureFlags;

public class IsExistApplyMessageFlagTask extends BaseRoboAsyncTask{

	@Inject
	UserService service;
	public IsExistApplyMessageFlagTask(Context context) {
		super(context);
	}

	@Override
	protected Object run() throws Exception
	{
		return this.checkApplyMessageFlag();
	}

	protected Boolean checkApplyMessageFlag() throws Exception
	{
		// When the IM feature flag is off, the service is never called and false is returned
		// directly.
		if (!FeatureFlags.im_is_opened()) return false;
		return service.hasApplyMsg();
	}

}
