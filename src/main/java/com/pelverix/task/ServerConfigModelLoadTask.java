/*
 * Fetches the search-display config from BookApi and stores it in app preferences when it is
 * non-null. The task result is always null, so the config can only be read back from preferences.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ServerConfigModel;
import com.pelverix.util.AppPreferences;

public class ServerConfigModelLoadTask extends BaseRoboAsyncTask {

	@Inject
	BookApi configService;
	
	public ServerConfigModelLoadTask(Context context) {
		super(context);
	}

	@Override
	public Object run() throws Exception {
		return loadServerConfig();
	}

	public Void loadServerConfig()throws Exception{
		ServerConfigModel result = configService.fetchShowSearchConfig();
		if(result!=null){
			AppPreferences.setServerConfigModel(result);
		}
		return null;
	}

	@Override
	protected boolean isOpened() {
		return false;
	}
}
