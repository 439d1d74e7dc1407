/*
 * Keeps user info in AppPreferences, not the database. getUser ignores its argument and returns
 * the single stored user. Both save methods skip null and differ only in the tag they pass.
 */
package com.pelverix.db;

import com.google.inject.Singleton;
import com.pelverix.model.UserInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

@Singleton
public class UserDao {


    public UserInfo getUser(String userId) {
        return AppPreferences.getUserInfo();
    }

    public void saveOrUpdateUser(UserInfo2 user) throws Exception {
        if (user == null) return;
        AppPreferences.setUserInfo2(user,"UserDao-saveOrUpdateUser");
    }

    public void saveOrUpdateUserNew(UserInfo2 user) throws Exception{
        if (user == null) return;
        AppPreferences.setUserInfo2(user,"UserDao-saveOrUpdateUserNew");
    }
}
