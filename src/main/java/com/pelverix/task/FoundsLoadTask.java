/*
 * Fetches the found configs through UserService.getFoundConfigs and returns its configs list as
 * the task result; service exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.List;

public class FoundsLoadTask extends BaseRoboAsyncTask
{

	@Inject
	UserService dataService;

	@Override
	protected Object run() throws Exception
	{
		return loadFounds();
	}

	public FoundsLoadTask(Context context)
	{
		super(context);
	}

	protected List<Object> loadFounds() throws Exception
	{

		return dataService.getFoundConfigs().getConfigs();
	}

}
