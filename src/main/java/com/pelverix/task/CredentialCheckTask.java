/*
 * Registers a phone number with a password and verification code through the user service,
 * returning the service's Boolean as the task result. The phone and password stay readable after
 * the run, so the caller can reuse them once the task finishes.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

public class CredentialCheckTask extends BaseRoboAsyncTask {

    @Inject
    UserService remoteService;

    String phone;
    String password;
    String verifyCode;

    public CredentialCheckTask(Context c, String phone, String password, String verifyCode) {
        super(c);
        this.phone = phone;
        this.password = password;
        this.verifyCode = verifyCode;
    }

    protected Boolean verify() throws Exception {
        return remoteService.registerByTel(phone, password, verifyCode);
    }

    @Override
    protected Object run() throws Exception {
        return verify();
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }
}
