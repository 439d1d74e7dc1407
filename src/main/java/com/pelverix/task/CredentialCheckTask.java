package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

public class CredentialCheckTask extends BaseRoboAsyncTask {

    @Inject
    UserService remoteService;

    String phone;
    String code;
    String extra;

    public CredentialCheckTask(Context c, String phone, String code, String extra) {
        super(c);
        this.phone = phone;
        this.code = code;
        this.extra = extra;
    }

    protected Boolean verify() throws Exception {
        return remoteService.registerByTel(phone, code, extra);
    }

    @Override
    protected Object run() throws Exception {
        return verify();
    }

    public String getPhone() {
        return phone;
    }

    public String getCode() {
        return code;
    }
}
