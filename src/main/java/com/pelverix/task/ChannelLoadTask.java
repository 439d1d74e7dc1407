/*
 * Requests a reward for one channel id through UserService.receiveReward, posting the id under the
 * key "Cid", and returns the RewardAmount. With no account it returns null without calling the
 * service.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import java.util.HashMap;
import java.util.Map;

import app.api.UserService;
import recharge.RewardAmount;

public class ChannelLoadTask extends AccountAuthenticatedTask {
    @Inject
    UserService apiService;

    private String cid;

    public ChannelLoadTask(Context context, String cid) {
        super(context);
        this.cid = cid;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return AccountAuthenticatedTask.LoginCheckLevel.NORMAL;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return queryByCid(account);
    }

    protected RewardAmount queryByCid(Account account) throws Exception {
        if (account == null) {
            return null;
        }
        // A null or empty id fails before any request with IllegalArgumentException, so the
        // service never sees a blank "Cid".
        if ((cid == null) || cid.length() == 0) {
            throw new IllegalArgumentException("api params 'Cid' is null!");
        }
        Map<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("Cid", this.cid);
        return apiService.receiveReward(postMap);
    }

}
