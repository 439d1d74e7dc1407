/*
 * Loads the current user from preferences. When asked to sync and the network is up, it logs in
 * again to refresh that user, saves the result and syncs VIP info. loginState tells callers
 * whether the returned user is the stored one or fresh from the server. Static helpers record
 * login analytics and choose a display text for a login type.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.SourceType;
import com.pelverix.db.UserDao;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import app.exception.ValidationException;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.api.UserService;
import app.stats.StatUploader;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import commonutil.ValidationUtil;

import java.util.Map;

public class UserLoadTask extends BaseRoboAsyncTask {

    /**
     * When false, loadUser returns the stored user right after the logged-in checks, with no
     * network use.
     */
    boolean syncFromServer = false;

    public UserLoadTask(Context context, boolean syncOnline) {
        super(context);
        this.syncFromServer = syncOnline;
    }

    @Inject
    UserDao userDao;

    @Inject
    UserService userService2;

    @Override
    public Object run() throws Exception {
        return this.loadUser();
    }

    private volatile String userId;

    public String getUserId() {
        return userId;
    }


    UserInfo2 userInfo = null;
    private SourceType loginState = SourceType.Locale;

    /**
     * Throws ValidationException when there is no stored user or both id and password are empty;
     * onException does not log that case. It returns the stored user when offline or when both
     * login attempts fail.
     */
    public UserInfo2 loadUser() throws Exception {
        loginState = SourceType.Locale;
        UserInfo2 localeUser = AppPreferences.getUserInfo();
        if (localeUser != null) {
            userInfo = localeUser;
        } else {
            throw new ValidationException("用户未登录");
        }
        String userName = localeUser.getUserID();
        String pwd = localeUser.getLgaxy();
        // Only both being empty fails here. A user with a password but no id passes, then hits the
        // plain Exception below on the sync path.
        if (StringUtil.isEmpty(userName) && StringUtil.isEmpty(pwd)) {
            throw new ValidationException("用户未登录");
        }
        if (!syncFromServer) {
            loginState = SourceType.Locale;
            return userInfo;
        }
        if (StringUtil.isEmpty(userName)) {
            throw new Exception("userName is null");
        }
        if (!NetworkUtil.isAvailable(getContext())) {
            return userInfo;
        }
        // userId is set only on the path that actually tries a server login.
        userId = userName;

        String lgnType = null;
        // A stored platform is used for both attempts. Otherwise the type is derived on the first
        // pass and kept for the second.
        if (userInfo != null && StringUtil.isNotEmpty(userInfo.getPlatform())) {
            lgnType = userInfo.getPlatform();
        }
        UserInfo2 myUserInfo = null;

        // 登陆重试2次
        String lowerUserName = StringUtil.toLowerCase(userName);
        for (int i = 1; i <= 2; i++) {
            if (StringUtil.isEmpty(lgnType)) {
                // The suffix checks come with length limits. A 12-character lower-cased name
                // ending in "sina" gives "sina", but a 20-character name ending in "qq" fails the
                // >30 check and falls through to phone or the default type.
                if (lowerUserName.endsWith("sina") && lowerUserName.length() > 10) {
                    lgnType = "sina";
                } else if (lowerUserName.endsWith("qq") && lowerUserName.length() > 30) {
                    lgnType = "qq";
                } else if (lowerUserName.endsWith("weixin") && lowerUserName.length() > 30) {
                    lgnType = "weixin";
                } else if (userInfo != null && StringUtil.isNotEmpty(userInfo.getTel())) {
                    lgnType = "phone";
                } else {
                    lgnType = "solnevik";
                }
            }
            // Exceptions are printed and dropped, so a failed attempt simply moves on to the next.
            // After two nulls the stored user is returned and loginState stays Locale.
            try {
                myUserInfo = userService2.login(userName, pwd, lgnType, null, "UserLoadTask");
            } catch (Exception ux) {
                ux.printStackTrace();
            }
            if (myUserInfo != null) {
                myUserInfo.setPlatform(lgnType);
                break;
            }
        }
        if (myUserInfo != null) {
            if (userInfo != null) {
                if (userInfo.getUserID().equals(myUserInfo.getUserID())) {
                    // When the ids match, the stored user had coupons and the server reports zero,
                    // extra1 is carried over from the stored user.
                    if (userInfo.getCoupon() > 0 && myUserInfo.getCoupon() == 0) {
                        myUserInfo.setExtra1(userInfo.getExtra1());
                    }
                }
            }
            // The stored password is set on the server result so that the saved record keeps it.
            myUserInfo.setLgaxy(pwd);
            userDao.saveOrUpdateUser(myUserInfo);
            // The one-arg overload syncs VIP info only if the cache is missing or stale, then
            // checks the custom-category flag, all on this thread.
            UserLoginTask.syncVIPInfo(myUserInfo.getUserID());
            loginState = SourceType.Server;
            return myUserInfo;
        } else {
            return userInfo;
        }
    }

    public static void trackLogin(UserInfo2 u, PageName pageName, String pageValue, String loginType,
                                  Map<String, Object> valueMap) {
        trackLogin(u, pageName, pageValue, null, loginType, valueMap);
    }

    /**
     * Does nothing when u is null. An empty loginType falls back to the user's platform text, and
     * an empty actionTarget falls back to page_self.
     */
    public static void trackLogin(UserInfo2 u, PageName pageName, String pageValue, String actionTarget, String loginType,
                                  Map<String, Object> valueMap) {
        if (u != null) {
            StatRecord sr = StatRecord.getNewInstance();
            sr.setPage(pageName.name());
            sr.setParentPage(pageValue);
            DroidUtil.setWaiTuiRegister(loginType, true);
            sr.addParamForPage("login_type",
                    StringUtil.isEmpty(loginType) ? u.getPlatformText() : loginType);
            sr.addParamForPage("user_id", u.getUserID());
            sr.setAction(ActionType.login.name());
            if (StringUtil.isEmpty(actionTarget)) {
                sr.setTarget(PageName.page_self.name());
            } else {
                sr.setTarget(actionTarget);
            }

            StatUploader.addToDB(sr.addPageHistoryMap(valueMap));
        }
    }

    public SourceType getLoginState() {
        return loginState;
    }

    /**
     * The phone check comes first, so a valid phone number gives the phone text even when userInfo
     * is null. An empty tel gives the temporary-user text, and only after that is a null userInfo
     * reported as unknown.
     */
    public static String getLoginTypeText(String tel, UserInfo2 userInfo) {
        if (ValidationUtil.isPhoneNumber(tel))
            return "手机号";
        if (StringUtil.isEmpty(tel))
            return "临时用户";
        if (userInfo == null)
            return "unknown";
        return userInfo.getPlatformText();
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof ValidationException)
            return;
        Logger.e(tag, "LoginException:", e);
    }

    public boolean getLoginFlag() {
        return loginFlag;
    }

    public void setLoginFlag(boolean loginFlag) {
        this.loginFlag = loginFlag;
    }

    private boolean loginFlag = false;

    @Override
    protected int getRetryCount() {
        // Returns 0, while UserLoginTask returns 1. loadUser already makes its own two login
        // attempts.
        return 0;
    }

    @Override
    protected final boolean isOpened() {
        return false;
    }

}
