/*
 * Claims a one-time reward for new users: when the profile cached in app preferences is marked
 * new, beanService is called, and otherwise a failure result is built locally. Two welfare flags
 * keyed by account.name are written both after a server status of 1001 and in the not-new case.
 * The authenticated-task base passes the signed-in account to run, which delegates to
 * receiveNewUserBean.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;

import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.BeanResultData;
import com.pelverix.model.RepeatClaimResult;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import javax.inject.Inject;

/**
 * 新用户领取书豆任务
 */
public class NewUserReceiveBeanTask extends AccountAuthenticatedTask {

    @Inject
    UserService beanService;

    public NewUserReceiveBeanTask(Context context) {
        super(context);
    }

    @Override
    protected Object run(Account account) throws Exception {
        return receiveNewUserBean(account);
    }

    /**
     * 新用户领取书豆，非新用户返回领取失败的结果
     *
     * @return 新手领取书豆结果
     * @throws Exception
     */
    protected RepeatClaimResult receiveNewUserBean(Account account) throws Exception {
        // Newness comes from the locally cached profile, not from the account, and a null profile
        // takes the not-new branch.
        UserInfo user = AppPreferences.getUserInfo();
        if (user != null && user.isNewUser()) {
            RepeatClaimResult result = beanService.receiveGoldBean();
            // Only status 1001 writes the flags; any other status returns the server result with
            // preferences untouched.
            if (result != null && result.getData().getStatus() == 1001) {
                AppPreferences.setWelfareGoldBeanWindowStatus(account.name,true);
                AppPreferences.setWelfareGoldBeanReceiveStatus(account.name,"true");
            }
            return result;
        } else {
            // Users who are not new get both flags set the same way as after a 1001 claim.
            AppPreferences.setWelfareGoldBeanWindowStatus(account.name,true);
            AppPreferences.setWelfareGoldBeanReceiveStatus(account.name,"true");
            // The built result carries bean 0 and status 0, so callers can read it through the
            // same fields as a server reply.
            RepeatClaimResult result = new RepeatClaimResult();
            result.setBean(0);
            BeanResultData data = new BeanResultData();
            data.setMessage("非常遗憾，该红包仅限新用户领取");
            data.setStatus(0);
            result.setData(data);
            return result;
        }
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

}
