/*
 * Background task that loads the list of users the service returns from getUsersByIdfa.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo2;

import java.util.List;

public class LoginedUserLoadTask extends BaseRoboAsyncTask<List<UserInfo2>>
{

    @Inject
    UserService service;

    public LoginedUserLoadTask(Context context)
    {
        super(context);
    }

    @Override
    public List<UserInfo2> run() throws Exception
    {
        return this.loadLoginedUsers();
    }


    public List<UserInfo2> loadLoginedUsers() throws Exception
    {
        List<UserInfo2> list = null;
		// Failures are caught and logged here, so run completes with null instead of throwing.
		try {
			list = service.getUsersByIdfa();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return list;
    }
}
