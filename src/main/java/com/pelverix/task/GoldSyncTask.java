/*
 * Asks the server for the user's reward. When the reply carries a "coin" value, it is stored as
 * the gold count of the saved user info through UserDao.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import java.util.Map;

public class GoldSyncTask extends AccountAuthenticatedTask {
    @Inject
    BookApi service;
    @Inject
    UserDao userDao;
    private String userId;
    private String token;

    @Override
    protected Object run(Account account) throws Exception {
        return syncCoin(account);
    }

    public GoldSyncTask(Context context, String userId, String token) {
        super(context);
        this.userId = userId;
        this.token = token;
    }

    protected Boolean syncCoin(Account account) throws Exception {
        Map<String, String> map = service.rewardBook(userId, token);
        // A null reply is the only false result. Every other path returns true, including a
        // missing user or an unparsable coin value, whose exception is printed and ignored.
        if (map == null) {
            return false;
        }
        try {
            if (map.containsKey("coin")) {
                UserInfo userInfo = AppPreferences.getUserInfo();
                if (userInfo == null) {
                    return true;
                }
                // Float.parseFloat throws on a missing or non-numeric value, and the catch below
                // absorbs it before the user is saved.
                userInfo.setAndroidGoldNum(Float.parseFloat(map.get("coin")));
                userDao.saveOrUpdateUser(userInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
