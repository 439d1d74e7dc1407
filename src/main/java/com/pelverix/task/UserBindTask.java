/*
 * Calls the user service's changePassword with a bind type, to bind a phone or set a password, and
 * copies a success into local storage. For Set with a tel and password, on a non-temp user whose
 * stored tel matches, the new password goes to the local user and to the logged-in Android
 * account. For Bind, the tel is stored, a temp user gets a login key derived from its ID, and
 * binds by temp users are sent as an analytics event. The service's Boolean is returned.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import commonutil.Md5Util;
import commonutil.StringUtil;

public class UserBindTask extends BaseRoboAsyncTask {

    @Inject
    UserService remoteService;

    @Inject
    UserDao userDao;

    private String password = "";
    private BindType bindType = BindType.none;
    private String tel = "";
    private String phone = "";

    public UserBindTask(Context c, String password, BindType type, String tel) {
        super(c);
        this.password = password;
        this.bindType = type;
        this.tel = tel;
    }

    /**
     * This constructor always uses Bind and leaves the password empty.
     */
    public UserBindTask(Context context, String phone, String tel) {
        super(context);
        this.phone = phone;
        this.bindType = BindType.Bind;
        this.tel = tel;
    }

    protected Boolean doBind() throws Exception {
        boolean success = remoteService.changePassword(this.phone, password, bindType, tel);
        UserInfo currentUser = AppPreferences.getUserInfo();
        if (success) {
            if (currentUser != null && !currentUser.isTempUser()) {
                if (bindType == BindType.Set && StringUtil.isNotEmpty(tel) && StringUtil.isNotEmpty(password)) {
                    // Both tels go through the same StringUtil.replaceTrim_R_N call before they
                    // are compared.
                    String tempTel = StringUtil.replaceTrim_R_N(currentUser.getTel());
                    String tTel = StringUtil.replaceTrim_R_N(tel);
                    if (StringUtil.isNotEmpty(tempTel) && tempTel.equals(tTel)) {
                        currentUser.setLgaxy(password);
                        // A failed database save is swallowed, so the Android account is still
                        // updated.
                        try {
                            userDao.saveOrUpdateUser(currentUser);
                        } catch (Exception e) {
                        }
                        AccountManager accountManager = AccountManager.get(getContext());
                        Account account = super.getLoginedAccount(accountManager);
                        if (account != null) {
                            accountManager.setPassword(account, password);
                            // The password is stored both as the account password and under the
                            // user-data key "pwd".
                            accountManager.setUserData(account, "pwd", password);
                        }
                    }
                }
            }
        }
        if (success && bindType == BindType.Bind) {
            if (currentUser != null) {
                boolean isSave = false;
                if (StringUtil.isNotEmpty(tel)) {
                    currentUser.setTel(tel);
                    isSave = true;
                }
                if (currentUser.isTempUser()) {
                    // A temp user's login key becomes the Md5Util.toMd5_2 value of its user ID.
                    currentUser.setLgaxy(Md5Util.toMd5_2(currentUser.getUserID()));
                    isSave = true;
                }
                if (isSave) {
                    userDao.saveOrUpdateUser(currentUser);
                }
                // Fires on each successful bind by a temp user, with value 1 and no extra
                // attributes.
                if(currentUser.isTempUser()){
                    MobclickAgent.onEventValue(this.getContext(), "BIND_PHONE_NUMBER_BY_TEMP_USER", new HashMap<String, String>(), 1);
                }
            }
        }
        return success;
    }

    @Override
    protected Object run() throws Exception {
        return doBind();
    }

    public String getTel() {
        return tel;
    }

    public String getPassword() {
        return password;
    }

    public BindType getBindType() {
        return bindType;
    }

    public enum BindType {
        Bind(0), Set(2), Register(1), none(100);

        BindType(int value) {
            this.value = value;
        }

        int value;
    }
}
