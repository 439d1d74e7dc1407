/*
 * Submits a registration with phone, code, password, its confirmation and a referrer to the user
 * service, and the service's Boolean reply becomes the task result. The phone and code stay
 * readable afterwards. The task reports a retry count of 1 to the base task.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

public class RegisterTask extends BaseRoboAsyncTask {

    @Inject
    UserService remoteService;

    String phone;
    String code;
    String password;
    String confirmPassword;
    String referrer;

    public RegisterTask(Context c, String phone, String code, String password, String confirmPassword, String referrer) {
        super(c);
        this.phone = phone;
        this.code = code;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.referrer = referrer;
    }

    protected Boolean submit() throws Exception {
        return remoteService.register(phone, code, password, confirmPassword, referrer);
    }

    @Override
    protected Object run() throws Exception {
        return submit();
    }

    public String getPhone() {
        return phone;
    }

    public String getCode() {
        return code;
    }

    @Override
    protected int getRetryCount() {
        return 1;
    }
}
