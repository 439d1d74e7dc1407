/*
 * Account-authenticated task whose result is the LandBanner from UserService.getBannerInfo. A null
 * account yields null with no service call; otherwise the account only gates the request and is
 * not passed along, and the login check level reported is NORMAL.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.LandBanner;

public class GetInviteInfoTask extends AccountAuthenticatedTask {


    @Inject
    UserService userService;

    @Override
    protected Object run(Account account) throws Exception {
        return loadInviteInfo(account);
    }

    public GetInviteInfoTask(Context context) {
        super(context);
    }


    protected LandBanner loadInviteInfo(Account account) throws Exception{
        if(account==null)
            return null;
        return userService.getBannerInfo();
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
