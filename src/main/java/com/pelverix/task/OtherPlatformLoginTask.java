/*
 * Logs in through a third-party social platform. The constructor lowercases the open ID and login
 * key and maps the share media to a platform name. doLogin registers the open ID to get an access
 * token, keeps a snapshot of the previously stored user, logs in, and stores the platform fields
 * on the returned user. It then creates or updates the Android account, logs out of IM, sends a
 * login event and syncs VIP info. onSuccess shows a toast, which reports a gold transfer when the
 * old temp user had gold and the new login is a different, non-temp user.
 */
package com.pelverix.task;

import android.accounts.AccountManager;
import android.content.Context;
import android.widget.Toast;

import app.api.UserService;
import com.core.sdk.core.BaseApplication;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;
import com.pelverix.im.IMHelper;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.umeng.socialize.bean.SHARE_MEDIA;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

public class OtherPlatformLoginTask extends BaseRoboAsyncTask {

    @Inject
    UserService remoteService;

    @Inject
    UserDao userDao;

    @Inject
    AccountManager accountManager;

    String openId;
    String nickName;
    String avatarUrl;
    String loginKey;
    /**
     * Kept as the platform name when the media matches none of the listed values, including null.
     */
    String platformName = "weixin";
    String extra;
    private UserInfo currentUser = null;
    private String accessToken = "";

    public OtherPlatformLoginTask(Context c, String openId, String nickName, String avatarUrl,
                                  String loginKey, SHARE_MEDIA share_media, String extra) {
        super(c);
        this.openId = toLowerCase(openId);
        // Concatenating with "" turns a null nickname or avatar into the text "null" instead of
        // passing null on.
        this.nickName = (nickName + "");
        this.avatarUrl = (avatarUrl + "");
        this.loginKey = toLowerCase(loginKey);
        this.extra = extra;
        if (share_media == SHARE_MEDIA.QZONE || share_media == SHARE_MEDIA.QQ) {
            platformName = "qq";
        } else if (share_media == SHARE_MEDIA.SINA) {
            platformName = "sina";
        } else if (share_media == SHARE_MEDIA.WEIXIN || share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
            platformName = "weixin";
        }
    }

    public UserInfo doLogin() throws Exception {
        accessToken = remoteService.registerByOpenId(openId, nickName, avatarUrl);
        // An empty or null token, or "error" in any case with surrounding spaces, stops the login
        // before any local state changes.
        if (StringUtil.isEmpty(accessToken) || "error".equalsIgnoreCase(accessToken.trim())) {
            throw new Exception("登录失败！");
        }
        // Read before the login replaces the stored user, so it still describes the previous user
        // when the toast is built.
        currentUser = AppPreferences.getUserInfo();
        UserInfo target = remoteService.login(openId, loginKey, platformName, extra, "UserOtherPlatformLoginTask");
        target.setPlatform(platformName);
        target.setLgaxy(loginKey);
        target.setExtra2(extra);
        createOrUpdateAccount(target, openId, accountManager, userDao);
        IMHelper.getInstance().logout2();
        SettingService.sendLoginEvent(BaseApplication.getDefaultMessageSender(), target.getUserID(), loginKey);
        UserLoginTask.syncVIPInfo(target.getUserID(), true);
        return target;
    }

    @Override
    protected void onSuccess(Object o) throws Exception {
        showLoginResult((UserInfo) o);
    }

    @Override
    protected Object run() throws Exception {
        return doLogin();
    }

    protected void showLoginResult(UserInfo u) throws Exception {
        // Base success handling always runs first, even when the user is null.
        super.onSuccess(u);
        if (u == null) {
            return;
        }
        String tipMsg = u.getTempNickNameBy() + "登录成功";
        if (currentUser != null) {
            if (currentUser.getAndroidGoldNum() >= 1) {
                if (currentUser.isReallyTempUser() && !u.getUserID().equalsIgnoreCase(currentUser.getUserID())) {
                    if ("true".equalsIgnoreCase(u.getIsSuccess())) {
                        if (!u.isReallyTempUser()) {
                            // For example, a previous temp user with 12 gold who logs into a
                            // different bound account whose IsSuccess is "true" gets a message
                            // that 12 gold moved to that account's nickname. The gold value is
                            // cast to int for the message.
                            int goldNum = (int) (currentUser.getAndroidGoldNum());
                            tipMsg = currentUser.getTempNickNameBy() + "的" + goldNum + "金币已转移至帐户:" + u.getNickName();
                        }
                    }
                }
            }
        }
        if (StringUtil.isNotEmpty(tipMsg)) {
            ToastUtil.show(SupperApplication.getInstance(), tipMsg, Toast.LENGTH_LONG);
        }
    }
}
