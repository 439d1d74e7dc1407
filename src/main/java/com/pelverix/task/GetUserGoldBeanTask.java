/*
 * Account-authenticated task that loads a BeanAccount from UserService.getGoldBean. A null account
 * returns null without a service call; otherwise the account is not passed on, and the login check
 * level reported is NORMAL.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.BeanAccount;

public class GetUserGoldBeanTask extends AccountAuthenticatedTask {


    @Inject
    UserService userService;

    @Override
    protected Object run(Account account) throws Exception {
        return loadUserGoldBean(account);
    }

    public GetUserGoldBeanTask(Context context) {
        super(context);
    }


    protected BeanAccount loadUserGoldBean(Account account) throws Exception{
        if(account==null)
            return null;
        return userService.getGoldBean();
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
