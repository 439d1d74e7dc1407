/*
 * Logs in with a lower-cased name and password. On the background run it replaces the device
 * account when needed, saves the user, resets IM and book-id sync state, and forces a VIP sync.
 * onSuccess then shows a toast, with a gold-transfer message when a temporary user holding gold
 * becomes a different real user. Static helpers sync VIP info behind a five-minute cache, favorite
 * categories and a custom-category flag.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.Toast;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;
import com.pelverix.im.IMHelper;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipInfoHolder;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;

import java.util.List;

import app.api.BookApi;
import app.api.UserService;
import enums.UserType;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import commonutil.ValidationUtil;

public class UserLoginTask extends BaseRoboAsyncTask<UserInfo2> {

    /**
     * Read from preferences at the start of run, before anything changes; onSuccess compares it
     * with the new user.
     */
    UserInfo2 myOldUser = null;

    public UserLoginTask(Context context, String loginName, String loginPwd, String loginFromPage) {
        super(context);
        this.loginName = toLowerCase(loginName);
        this.loginPwd = loginPwd;
        this.fromPage = loginFromPage;
    }

    @Inject
    BookApi bookService;

    @Inject
    UserService service;

    final String loginName;

    public String getLoginName() {
        return loginName;
    }

    final String loginPwd;
    final String fromPage;

    @Inject
    UserDao userDao;


    @Override
    public UserInfo2 run() throws Exception {

        // Falls back to a directly built service when injection left the field null.
        if (service == null) {
            service = new UserService();
        }

        myOldUser = AppPreferences.getUserInfo();
        // The network check runs before any account change, so an offline run leaves the device
        // account untouched.
        if (!NetworkUtil.isAvailable(getContext())) {
            throw new Exception("网络无法连接");
        }
        AccountManager manger= AccountManager.get(getContext());

        Account loginedAccount = getLoginedAccount(manger);
        // The old account is removed only when a device account exists but no stored user does.
        // Removal errors are printed and login goes on.
        boolean needCreate=myOldUser==null|| loginedAccount==null;
        if (needCreate && loginedAccount!= null) {
            try {
                removeOldAccount(manger, loginedAccount, userDao);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String tp = "solnevik";

        // Login always uses type "solnevik"; the stored platform is then set to "phone" when the
        // name is a phone number.
        UserInfo2 loginUser = service.login(loginName, loginPwd, tp, null, "UserLoginTask-" + fromPage);
        if (ValidationUtil.isPhoneNumber(loginName)) {
            loginUser.setPlatform("phone");
        } else {
            loginUser.setPlatform("solnevik");
        }
        loginUser.setLgaxy(loginPwd);
        // Runs after setLgaxy, so the user passed in already holds the password.
        createOrUpdateAccount(loginUser, loginName, manger, userDao);
        IMHelper.getInstance().logout2();
        SyncBookIdsTask.clearBookIds();
        // The login event is sent only for users that are not temporary.
        if (!loginUser.isTempUser()) {
            SettingService.sendLoginEvent(BaseApplication.getDefaultMessageSender(), loginUser.getUserID(), this.loginPwd);
        }
        Logger.i(tag, "myFavoritesBooks load finished!");
        // Forced, so VIP info is fetched even when the cache is fresh. Unlike the one-arg
        // overload, this call does not check custom categories.
        syncVIPInfo(loginUser.getUserID(), true);
        return loginUser;
    }

    public static void syncVIPInfo(String loginName) {
        syncVIPInfo(loginName, false);
        checkUserCustomCategoryForServer(loginName);
    }

    /**
     * 同步vip信息
     *
     * @param loginName
     * @param forceSync
     */
    public static void syncVIPInfo(String loginName, boolean forceSync) {
        VipMembership vipInfo = null;
        try {
            VipMembership cachedVip = AppPreferences.getVipInfo();
            if (cachedVip != null) {
                // A cached VIP belonging to another user, compared ignoring case, is cleared. If
                // either id is empty the cache is kept.
                if (StringUtil.isNotEmpty(cachedVip.getUserID())
                        && StringUtil.isNotEmpty(loginName)
                        && !StringUtil.toLowerCase(cachedVip.getUserID()).equals(StringUtil.toLowerCase(loginName))) {
                    AppPreferences.setVipInfo(null);  //新用户登陆，不使用同一设备上不同用户的vip缓存，
                    cachedVip = null;
                }
            }
            long curTimeMill = System.currentTimeMillis();
            // Stale means more than 1000*60*5 = 300000 ms apart in either direction, so a cache
            // written 301000 ms ago is refetched. When there is no cache this flag is false, but
            // the fetch still runs because the return below needs a cache.
            boolean needUpdateVIP = cachedVip == null ? false : Math.abs(curTimeMill - cachedVip.getLastUpdateTime()) > (1000l * 60 * 5);
            if (cachedVip != null && !(forceSync || needUpdateVIP))
                return;
            // Without a stored user nothing is fetched. Otherwise the temp or bind type follows
            // isReallyTempUser, and a null holder leaves the cached VIP unchanged.
            UserInfo2 oldUser = AppPreferences.getUserInfo();
            if (oldUser != null) {
                UserService userService = new UserService();
                VipInfoHolder vipInfoHolder = userService.getUserVip(loginName,
                        oldUser.isReallyTempUser() ? UserType.temp : UserType.bind);
                if (vipInfoHolder != null) {
                    vipInfo = vipInfoHolder.getVipInfo();
                    AppPreferences.setVipInfo(vipInfo);
                    Logger.i("UserLoginTask", "syncVIPInfo(),VipInfo updated");
                }
            } else {
                Logger.i("UserLoginTask", "oldUser == null");
            }
        } catch (Exception e) {
            handServerException(e);
            Logger.e("UserLoginTask", "syncVIPInfo(),获取VIP信息失败", e);
        } finally {// 处理“是否还是显示用户兑换成功激活的VIP的信息”
            // The finally block also runs after the early return and after exceptions. It falls
            // back to the cached VIP and, when the free time is positive, turns off the exchange
            // dialog flag.
            vipInfo = vipInfo == null ? AppPreferences.getVipInfo() : vipInfo;
            boolean vipFreeValidity = vipInfo != null && vipInfo.getVipFreeTime() > 0;
            boolean isHandAct = vipFreeValidity;
            if (isHandAct) {
                AppPreferences.setShowDuiHuanDialog(false);
            }
            Logger.i("UserLoginTask", "syncVIPInfo finished!");
        }
    }

    /**
     * 检查并同步用户偏好的分类id
     */
    public static void checkUserFavCats(UserInfo2 user) {
        // Returns early when there is no user or a favorite category id is already saved for that
        // user. Server ids win, passed through StringUtil.replaceTrim_R_N. Otherwise local
        // temporary ids are pushed to the server, saved, and the last hobby tag id is sent.
        // Exceptions are only printed.
        if (user == null) return;
        if (StringUtil.isNotEmpty(AppPreferences.getFavoriteCid(user))) return;
        try {
            String cids = UserService.getInstance().getFavoriteCategories();
            if (StringUtil.isNotEmpty(cids)) {
                cids = StringUtil.replaceTrim_R_N(cids);
                AppPreferences.saveFavoriteCid(user, cids);
            } else {
                String local_cids = AppPreferences.getTmpFavoriteCid();
                if (StringUtil.isNotEmpty(local_cids)) {
                    UserService.getInstance().setFavoriteCategories(local_cids);
                    AppPreferences.saveFavoriteCid(user, local_cids);
                    int ida = AppPreferences.getHobbyLastSendTagId();
                    UserService.getInstance().updatePerfId(user.getUserID(), ida);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前用户是否创建了分类
     */
    private static void checkUserCustomCategoryForServer(String userId) {
        // A non-empty flag means the check already ran for this user. The flag is true when the
        // server lists at least one category. On an exception no flag is saved, so the next call
        // queries again.
        String dtFlag = AppPreferences.getRcFlag(userId);
        if (StringUtil.isNotEmpty(dtFlag)) {
            return;
        }
        UserService us = new UserService();
        try {
            List<String> cats = us.getUserCategories(userId);
            boolean dt = cats != null && cats.size() > 0;
            AppPreferences.setRcFlag(userId, dt);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSuccess(UserInfo2 t) throws Exception {
        super.onSuccess(t);
        if (t == null) {
            return;
        }

        String info = "登录成功";

        info = t.getTempNickNameBy() + info;

        // The default text is replaced by the transfer message only when all of these hold: the
        // old user had at least one gold after the int cast, was really temporary, and has a
        // different id ignoring case; the login reported "true"; and the new user is not really
        // temporary.
        if (myOldUser != null) {
            // 旧用户的金币数
            int oldGoldNum = (int) myOldUser.getAndroidGoldNum();
            if (oldGoldNum >= 1) {
                if (myOldUser.isReallyTempUser()) {
                    if (!t.getUserID().equalsIgnoreCase(myOldUser.getUserID())) {
                        // 新、老用户不一致
                        if ("true".equalsIgnoreCase(t.getIsSuccess())) {
                            // 只处理 登录成功
                            if (!t.isReallyTempUser()) {
                                info = myOldUser.getTempNickNameBy() + "的" + oldGoldNum + "金币已转移至帐户:"
                                        + t.getNickName();
                            }
                        }
                    }
                }
            }
        }

        // 通知用户
        if (StringUtil.isNotEmpty(info)) {
            // No toast is shown for temporary users, even when the text is set.
            if (!t.isTempUser()) {
                ToastUtil.show(SupperApplication.getInstance(), info, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected int getRetryCount() {// 重试一次
        return 1;
    }

}
