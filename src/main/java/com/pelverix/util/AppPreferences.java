/*
 * Wraps one SharedPreferences file, opened by init(), as a static key-value store for app-wide
 * settings, one-time flags, per-user values and model objects saved as JSON. Every accessor goes
 * through the shared prefs field, so init() must run before any method that uses prefs without a
 * null check or a catch. Model objects are converted to and from JSON with JsonUtil's Gson
 * instance. Parsed user info, the server config, the config from getUmengConfig and the last read
 * book id are also kept in static fields. Several counters compare a stored formatted date with
 * today's date to reset once a day. The device id is written to preferences and copied to files on
 * a background executor.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.SharedPreferences;

import ads.AdvConfigs;
import analytics.PageName;
import com.core.sdk.core.Logger;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.base.TimelyTaskExecutor;
import com.pelverix.model.AppConfig;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.ApprenticeConfig;
import com.pelverix.model.BaiduAdInfo;
import com.pelverix.model.CarouselItem;
import com.pelverix.model.AppConfigInfo;
import com.pelverix.model.ReadConfig;
import com.pelverix.model.ServerConfigModel;
import com.pelverix.model.ShareCountRecord;
import com.pelverix.model.UserInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipInfo;
import com.pelverix.model.VipMembership;
import com.pelverix.model.WatchResetState;
import com.pelverix.pay.PayChannel;
import com.pelverix.task.AdvFlagTask;
import commonutil.DateUtil2;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;
import enums.HobbyTagEnum;
import app.data.IrcGeneralInfo;
import recharge.Discount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 存储一些全局使用的配置信息工具
 */
public class AppPreferences {
    /**
     * Set once by init() using double-checked locking; volatile so that an assignment made under
     * the class lock is visible to threads that read it without locking. It stays null until
     * init() runs. Methods that neither test it for null nor catch exceptions throw
     * NullPointerException before that point.
     */
    private static volatile SharedPreferences prefs;

    /**
     * Guards reads and writes of the KEY_USER_INFO entry together with cachedUser.
     * setServerConfigModel also takes this lock, so its write is serialized with user-info
     * updates.
     */
    private final static Object userInfoLock = new Object();

    /**
     * Parsed user held in memory; once it is non-null, getUserInfo returns it without reading
     * preferences. setUserInfo2 replaces it, and passing null to setUserInfo2 clears it.
     */
    private static volatile UserInfo cachedUser=null;

    private static final String logTag = AppPreferences.class.getSimpleName();

    /**
     * Filled only by setServerConfig. getServerConfig returns it when present; otherwise it parses
     * the stored JSON on every call and does not store the result here.
     */
    private static volatile AppConfig cachedServerConfig = null;

    /**
     * Filled only by setUmengConfig. Until that runs, each getUmengConfig call re-reads and
     * re-parses the stored JSON.
     */
    private static volatile AppConfig3 cachedUmengConfig = null;

    /**
     * Last read book id, loaded on first use. Null means not loaded yet; an empty string means
     * loaded but nothing was stored.
     */
    private static String lastReadBookId = null;

    private static String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCplb1u2RDZat1I3XeryrEXPVto\nL6iZgBz036uQ/QiwBHEvdkeE1CXTOUGQPq4MV7//D1rvPRPL+JX9pHW7m43gfFnP\nnQ7Y80DnvtX1NUCgyJSRgSN72NgYONpj3Ywc5W/MN4mnydiQkyJTVl7tOyDKlzB8\n9vDT9uNuS5tpeyvzNQIDAQAB";

    /**
     * Stores the id under "fav_cid_" plus a user key. A signed-in, non-temporary user gets the
     * lower-cased user id; a null user, a user without an id or a temporary user gets the shared
     * tmp_default_user key. An empty cid is ignored, so this method can overwrite a stored value
     * but never clear it.
     */
    public static void saveFavoriteCid(UserInfo2 user, String cid) {
        if (StringUtil.isEmpty(cid)) {
            return;
        }
        String userKey = "tmp_default_user";
        if (user != null && !StringUtil.isEmpty(user.getUserID()) && !user.isTempUser()) {
            userKey = StringUtil.toLowerCase(user.getUserID());
        }
        // commit() writes synchronously, so the value is on disk when the method returns.
        prefs.edit().putString("fav_cid_" + userKey, cid).commit();
    }

    /**
     * Chooses the key the same way saveFavoriteCid does, so reads match writes. A null user or
     * empty id falls back to getTmpFavoriteCid, a temporary user reads the shared key, and any
     * other user reads under the lower-cased id. Returns null when nothing was saved. It also
     * returns null when getString throws, for example when a value of another type is stored under
     * that key.
     */
    public static String getFavoriteCid(UserInfo2 user) {
        String result = null;
        if (user == null || StringUtil.isEmpty(user.getUserID())) {
            return getTmpFavoriteCid();
        }
        String userKey = user.isTempUser() ? ("tmp_default_user") : (StringUtil.toLowerCase(user.getUserID()));
        try {
            result = prefs.getString("fav_cid_" + userKey, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the cid that saveFavoriteCid stores for users without a usable id and for temporary
     * users.
     */
    public static String getTmpFavoriteCid() {
        String result = null;
        try {
            result = prefs.getString("fav_cid_" + ("tmp_default_user"), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断当前是否没有任何用户数据
     *
     * @return
     */
    public static boolean hasNoUserData() {
        // Returns false rather than true while prefs is not initialised, so a store that was never
        // opened is not reported as empty.
        if (prefs == null)
            return false;
        // The result is true only when all four keys are absent. Any one of the hobby tag, the
        // hobby flag, the install version code or the user info counts as existing data. The two
        // constants declared further down can be used here because they are static compile-time
        // constants.
        boolean hasNoHobbyTag = !prefs.contains("KEY_HOBBY_LAST_SEND_TAG_ID");
        boolean hasNoHobbyFlag = !prefs.contains("hobby_selected");
        boolean hasNoInstallVersion = !prefs.contains(KEY_LAST_INSTALL_VERSION_CODE);
        boolean hasNoUserInfo = !prefs.contains(KEY_USER_INFO);
        return hasNoHobbyTag && hasNoHobbyFlag && hasNoInstallVersion && hasNoUserInfo;
    }

    /**
     * Opens the named preferences file once; later calls do nothing. The outer null check lets
     * repeat calls skip the lock. The inner check stops two threads that both saw null from
     * opening the file twice.
     */
    public static void init(Context contenxt) {
        if (prefs == null) {
            synchronized (AppPreferences.class) {
                if (prefs == null) {
                    prefs = contenxt.getSharedPreferences("com_ireader_city_you_qi", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                }
            }
        }
    }

    /**
     **************************** 用户登录注册 ******************************************
     */
    private static final String IS_CODE_REGISTED = "is_code_registed_v1";

    /**
     * Returns false until markCodeRegistered runs. No method in this class writes false to this
     * key.
     */
    public static boolean isCodeRegistered() {
        return prefs.getBoolean(IS_CODE_REGISTED, false);
    }

    public static void markCodeRegistered() {
        prefs.edit().putBoolean(IS_CODE_REGISTED, true).commit();
    }

    /**
     * 获得最后一次发送标签ID
     *
     * @return
     */
    public static int getHobbyLastSendTagId() {
        // When no tag has ever been stored, returns the tag id of HobbyTagEnum.woman. The presence
        // of this key is one of the four checks in hasNoUserData, so storing a tag makes the store
        // count as having user data.
        return prefs.getInt("KEY_HOBBY_LAST_SEND_TAG_ID", HobbyTagEnum.woman.getTagId());
    }

    /**
     * 设置最后一次发送标签ID
     *
     * @param tagId
     */
    public static void setHobbyLastSendTagId(int tagId) {
        prefs.edit().putInt("KEY_HOBBY_LAST_SEND_TAG_ID", tagId).commit();
    }

    /**
     * 记录最近打开的出版类（主分类为1）书籍
     */
    public static void setPrimaryCategoryBook(String bookId) {
        // Uses apply(), so the write is queued and done in the background, unlike the neighbouring
        // setters that call commit().
        prefs.edit().putString("KEY_PRIMARY_CATEGORY_BOOK", bookId).apply();
    }

    /**
     ************** 获取和设置指定UID的时间 ********************************************************
     */

    public static long getUidTime(String uid) {
        // Each uid has its own key, "_UID_" + uid, and 0 means no time was recorded. Because of
        // string concatenation, a null uid reads and writes the key "_UID_null".
        return prefs.getLong("_UID_" + uid, 0);
    }
    public static void setUidTime(String uid,long time) {
        prefs.edit().putLong("_UID_" + uid, time).commit();
    }

    /**
     **************************** 起点广告显示Key ******************************************
     */
    /**
     * 存储已经显示过的广告key
     */
    private static final String KEY_ADV_SHOWED_MAP = "KEY_ADV_SHOWED_MAP";

    /**
     * Returns a new mutable map on every call. The map is empty when the stored string is missing
     * or empty, when parsing throws, or when Gson returns null. Otherwise it holds the parsed
     * entries, which markAdvShowed changes and writes back.
     */
    public static Map<String, String> getAdvShowedMap() {
        String str = prefs.getString(KEY_ADV_SHOWED_MAP, "");
        if (StringUtil.isEmpty(str)) {
            return new HashMap<>();
        }
        try {
            Map<String, String> result = JsonUtil.getGson().fromJson(str, new TypeToken<Map<String, String>>() {
            }.getType());
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    /**
     * The lookup key is the MD5 of the item's image string, so two carousel items with the same
     * image count as one ad. Each call reads and parses the whole stored map again.
     */
    public static boolean isAdvShowed(CarouselItem carouselItem) {
        if (carouselItem == null) {
            return false;
        }
        String md5 = Md5Util.toMd5(carouselItem.getImg());
        return getAdvShowedMap().containsKey(md5);
    }

    /**
     * Adds the item's image digest to the stored map with an empty-string value; only the key set
     * is ever checked. A null item is ignored.
     */
    public static void markAdvShowed(CarouselItem carouselItem) {
        if (carouselItem == null) {
            return;
        }
        Map<String, String> map = getAdvShowedMap();
        // Limits growth by emptying the map before adding when it already holds 50 or more
        // entries. Example: with 50 stored digests, marking any image, even one already present,
        // leaves a map with just that one entry.
        if (map.size() >= 50) {
            map.clear();
        }
        String md5 = Md5Util.toMd5(carouselItem.getImg());
        map.put(md5, "");
        try {
            String jsonStr = JsonUtil.getGson().toJson(map);
            prefs.edit().putString(KEY_ADV_SHOWED_MAP, jsonStr).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     **************************** 起点广告显示Key ******************************************
     */

    /**
     **************************** 是否下载hobby列表 ******************************************
     */
    public static final String KEY_HOBBY_LIST_DOWNLOADED = "KEY_HOBBY_LIST_DOWNLOADED";

    /**
     * Returns false until markHobbyListDownloaded runs. No method here writes false to this key.
     */
    public static boolean isHobbyListDownloaded() {
        return prefs.getBoolean(KEY_HOBBY_LIST_DOWNLOADED, false);
    }

    /**
     * 标记已经下载列表
     */
    public static void markHobbyListDownloaded() {
        prefs.edit().putBoolean(KEY_HOBBY_LIST_DOWNLOADED, true).commit();
    }

    /**
     **************************** 是否下载hobby列表 ******************************************
     */

    public static void setBgLocalPath(String path) {
        //立即提交
        prefs.edit().putString("bg_local_path", path).commit();
    }

    public static void setBgTextColor(int bgTextColor) {
        //立即提交
        prefs.edit().putInt("bg_text_color", bgTextColor).commit();
    }

    /**
     **************************** SharedPreferences 保存用户偏好选择情况 ******************************************
     */
    public static boolean isHobbySelected() {
       // Defaults to false. This key is also one of the four checks in hasNoUserData.
       return prefs.getBoolean("hobby_selected",false);
    }

    /**
     * Logs the caller tag, writes the flag, then records a page statistic named after the caller.
     * The statistic is sent even when the write threw, because the catch only prints the stack
     * trace and continues.
     */
    public static void setHobbySelected2(boolean hobbySelected,String from) {
        Logger.e(logTag,"setHobbySelected(" + from + ")");
        try {
            prefs.edit().putBoolean("hobby_selected",hobbySelected).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
        SupperApplication.addPageStat(PageName.background.name(),AppConfig2.STAT("偏好标记_" + from));
    }

    /**
     **************************** SharedPreferences 保存用户偏好选择情况 ******************************************
     */

    public static long getLastPullBuiltInTime() {
        // This getter and the two timestamp pairs below it work the same way. The update method
        // stores System.currentTimeMillis(), and the getter returns 0 until the first update, so
        // elapsed time is the current time minus the stored value.
        return prefs.getLong("KEY_LastPullBuiltInTime", 0);
    }

    public static void updateLastPullBuiltInTime() {
        prefs.edit().putLong("KEY_LastPullBuiltInTime", System.currentTimeMillis()).commit();
    }

    public static long getUserUploadNotesLastTime() {
        return prefs.getLong("userUploadNotesLastTime", 0);
    }

    public static void updateUserUploadNotesLastTime() {
        prefs.edit().putLong("userUploadNotesLastTime", System.currentTimeMillis()).commit();
    }

    public static long getUserSyncTime() {
        return prefs.getLong("key-user-sync-time", 0);
    }

    public static void updateUserSyncTime() {
        prefs.edit().putLong("key-user-sync-time", System.currentTimeMillis()).commit();
    }


    /**
     * Appended after the book id, so each book has its own record; for example book "b1" uses the
     * key "b1_KEY_SHARE_COUNT_RECORD".
     */
    private static final String KEY_SHARE_COUNT_RECORD = "_KEY_SHARE_COUNT_RECORD";

    /**
     * Returns null when nothing is stored and also when parsing fails; incrementShareCount starts
     * a new record in both cases.
     */
    public static ShareCountRecord getShareCountRecord(String bookId) {
        String str = prefs.getString(bookId + KEY_SHARE_COUNT_RECORD, null);
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        ShareCountRecord shareCountRecord = null;
        try {
            shareCountRecord = JsonUtil.getGson().fromJson(str, ShareCountRecord.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareCountRecord;
    }

    /**
     * Starts a new record dated today (yyyyMMdd) with count 0 when none exists or when the stored
     * date is not today; otherwise it continues today's record. It then adds 1, clamps the result
     * and saves it. Example with a maximum of 3: repeated calls on one day store 1, 2, 3, 3, and
     * the first call on the next day stores 1 again.
     */
    public static void incrementShareCount(String bookId) {
        final ShareCountRecord shareCountRecord = getShareCountRecord(bookId);
        final String today = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
        ShareCountRecord newShareCountRecord = null;
        if (shareCountRecord == null) {
            newShareCountRecord = new ShareCountRecord(today, 0);
        } else {
            if (!today.equals(shareCountRecord.getShareDate())) {
                newShareCountRecord = new ShareCountRecord(today, 0);
            } else {
                newShareCountRecord = shareCountRecord;
            }
        }

        // getUmengConfig never returns null, because it falls back to a new AppConfig3, so a
        // maximum is always available. Whatever default AppConfig3 holds applies when no config
        // was stored.
        AppConfig3 appConfig=getUmengConfig();
        int maxCount=appConfig.getMaxShareCount();

        int increaseCount = newShareCountRecord.getShareCount() + 1;

        // A result of 0 or less becomes 1; this happens for a stored negative count or when
        // MAX_VALUE + 1 overflows. Otherwise the count is capped at the maximum. With a maximum of
        // 0 or less, the second branch stores that maximum on every call.
        if (increaseCount <= 0) {
            increaseCount = 1;
        } else if (increaseCount > maxCount) {
            increaseCount = maxCount;
        }

        newShareCountRecord.setShareCount(increaseCount);

        String str = JsonUtil.getGson().toJson(newShareCountRecord);
        prefs.edit().putString(bookId + KEY_SHARE_COUNT_RECORD, str).commit();
    }


    /************************分享收益计数*******************************************/
    private static final String KEY_SHARE_INCOME_COUNT_RECORD = "_KEY_SHARE_INCOME_COUNT_RECORD";

    /**
     * Same layout as getShareCountRecord but under its own suffix, so the share count and the
     * income count for one book are stored separately.
     */
    public static ShareCountRecord getShareIncomeCountRecord(String bookId) {
        String str = prefs.getString(bookId + KEY_SHARE_INCOME_COUNT_RECORD, null);
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        ShareCountRecord shareCountRecord = null;
        try {
            shareCountRecord = JsonUtil.getGson().fromJson(str, ShareCountRecord.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareCountRecord;
    }

    /**
     * Same daily reset and clamp as incrementShareCount, with the same getMaxShareCount ceiling,
     * applied to the income record under its own key.
     */
    public static void incrementShareIncomeCount(String bookId) {
        final ShareCountRecord shareCountRecord = getShareIncomeCountRecord(bookId);
        final String today = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
        ShareCountRecord newShareCountRecord = null;
        if (shareCountRecord == null) {
            newShareCountRecord = new ShareCountRecord(today, 0);
        } else {
            if (!today.equals(shareCountRecord.getShareDate())) {
                newShareCountRecord = new ShareCountRecord(today, 0);
            } else {
                newShareCountRecord = shareCountRecord;
            }
        }

        AppConfig3 appConfig=getUmengConfig();
        int maxCount=appConfig.getMaxShareCount();

        int increaseCount = newShareCountRecord.getShareCount() + 1;

        if (increaseCount <= 0) {
            increaseCount = 1;
        } else if (increaseCount > maxCount) {
            increaseCount = maxCount;
        }

        newShareCountRecord.setShareCount(increaseCount);

        String str = JsonUtil.getGson().toJson(newShareCountRecord);
        prefs.edit().putString(bookId + KEY_SHARE_INCOME_COUNT_RECORD, str).commit();
    }

    /**
     * Appended to the user id to form a per-user key; for example user "u42" uses "u42bind".
     */
    private static final String KEY_BIND_QQ = "bind";

    public static boolean isBound(String userId) {
        return prefs.getBoolean(userId + KEY_BIND_QQ, false);
    }

    public static void setBound(String userId, boolean state) {
        prefs.edit().putBoolean(userId + KEY_BIND_QQ, state).commit();
    }

    /**
     * Per-user key made of userId + "recharge". It is separate from the id list under
     * KEY_USER_HAS_RECHARGE_MAP and from the lower-cased key used by isRechargedToday.
     */
    private static final String KEY_IS_RECHARGE = "recharge";

    public static boolean isRecharged(String userId) {
        return prefs.getBoolean(userId + KEY_IS_RECHARGE, false);
    }

    public static void setRecharged(String userId, boolean isRecharge) {
        prefs.edit().putBoolean(userId + KEY_IS_RECHARGE, isRecharge).apply();
    }

    /**
     ********************************** 读取和设置用户信息 ********************************************
     */

    private static final String KEY_USER_INFO = "KEY_USER_INFO";

    /**
     * Returns the cached user without locking when one is present. Otherwise it parses
     * KEY_USER_INFO while holding userInfoLock. A null or blank stored string means no user, which
     * is what setUserInfo2(null) writes. Parse failures are ignored and return null without
     * caching, so the next call tries again.
     */
    public static UserInfo getUserInfo() {

        // This fast path runs outside the lock; because cachedUser is volatile, a value set by
        // another thread is visible here.
        if(cachedUser!=null) return cachedUser;

        synchronized (userInfoLock) {
            String str = prefs.getString(KEY_USER_INFO, null);
            if ((str == null) || (str.trim().length() == 0)) {
                return null;
            }
            UserInfo user = null;

            try {
                user = JsonUtil.getGson().fromJson(str, UserInfo.class);
            } catch (Exception e) {
            }

            if (user != null) {
                cachedUser=user;
                // The flag is set on the same instance that is cached, so every later caller sees
                // it. It is applied only on this load path, not to a user cached by setUserInfo2.
                user.setIsSuccess("false");
            }
            return user;
        }
    }

    /**
     * Writes the user as JSON and updates cachedUser while holding userInfoLock, so two writers,
     * or a writer and a loading reader, do not interleave. A UserInfo argument is cached as it is.
     * Any other UserInfo2 is converted through JSON into a UserInfo. Passing null clears the
     * stored VIP info and the cache and stores an empty string, which getUserInfo reads as no
     * user.
     */
    public static void setUserInfo2(UserInfo2 userInfo,String from) {
        Logger.e(logTag,"setUserInfo(),from=" + from);
        synchronized (userInfoLock) {
            String jsonStr = "";
            if (userInfo != null) {
                jsonStr = JsonUtil.getGson().toJson(userInfo);
                cachedUser=userInfo instanceof UserInfo ? (UserInfo) userInfo : JsonUtil.getGson().fromJson(jsonStr, UserInfo.class);
            } else {
                // A null argument makes setVipInfo store an empty string, so getVipInfo returns
                // null after this.
                setVipInfo((VipInfo) null);
                cachedUser=null;
            }
            prefs.edit().putString(KEY_USER_INFO, jsonStr).commit();
        }
    }

    /****
     * 设置程序安装目录 (第二版key)
     * @param appRootDir
     */
    public static void setAppRootDir(String appRootDir) {
        // Null or blank paths are ignored, so once a directory is stored this method cannot clear
        // it.
        if ((appRootDir == null) || (appRootDir.trim().length() == 0))
            return;
        prefs.edit().putString("KEY_APP_ROOT_DIR_2", appRootDir).commit();
    }

    /**
     * 获取程序安装目录 (第二版key)
     * @return
     */
    public static String getAppRootDir() {
        return prefs.getString("KEY_APP_ROOT_DIR_2", null);
    }


    /**
     * 渠道ID
     */
    public static final String KEY_FIRST_CHANNEL_NAME = "KEY_FIRST_CHANNEL_NAME";

    public static String getFirstChannelName() {
        return prefs.getString(KEY_FIRST_CHANNEL_NAME, null);
    }

    /**
     * Only non-blank names are stored; getFirstChannelName returns null until one is.
     */
    public static void setFirstChannelName(String firstChannelName) {
        if ((firstChannelName == null) || (firstChannelName.trim().length() == 0))
            return;
        prefs.edit().putString(KEY_FIRST_CHANNEL_NAME, firstChannelName).commit();
    }


    /**
     * 设置umeng的推送的开启与关闭
     */
    public static final String KEY_OPEN_UMENG_PUSH_STATUS = "KEY_OPEN_UMENG_PUSH_STATUS";

    /**
     * 获取umeng推送标识
     * @return
     */
    public static boolean isUmengPushOpen() {
        // Defaults to true, so push counts as on until false is stored.
        return prefs.getBoolean(KEY_OPEN_UMENG_PUSH_STATUS, true);
    }

    /**
     * 设置umeng推送标识
     * @param open
     */
    public static void setUmengPushOpen(boolean open) {
        prefs.edit().putBoolean(KEY_OPEN_UMENG_PUSH_STATUS, open).commit();
    }


    /**
     * 设置tts声音对应的speaker
     */
    public static final String KEY_TTS_SPEAKER_NAME = "KEY_TTS_SPEAKER_NAME";

    /**
     * Returns a fixed default speaker string when none is stored. setTtsSpeakerName ignores blank
     * names, so the stored value can never become empty.
     */
    public static String getTtsSpeakerName() {
        return prefs.getString(KEY_TTS_SPEAKER_NAME, "xiaoyan");
    }

    public static void setTtsSpeakerName(String ttsSpeakerName) {
        if ((ttsSpeakerName == null) || (ttsSpeakerName.trim().length() == 0))
            return;
        prefs.edit().putString(KEY_TTS_SPEAKER_NAME, ttsSpeakerName).commit();
    }

    /**
     * 获取语音速率
     */
    public static final String KEY_TTS_SPEED_NUM = "KEY_TTS_SPEED_NUM";

    public static int getTtsSpeedNum() {
        // Default speed is 50 when none is stored.
        return prefs.getInt(KEY_TTS_SPEED_NUM, 50);
    }

    /**
     * Values of 10 or less are raised to 10 (for example 5 or -3 store 10), while 11 is kept as it
     * is. There is no upper limit.
     */
    public static void setTtsSpeedNum(int ttsSpeedNum) {
        if (ttsSpeedNum <= 10) {
            ttsSpeedNum = 10;
        }
        prefs.edit().putInt(KEY_TTS_SPEED_NUM, ttsSpeedNum).commit();
    }


    /**
     ****************** 会员信息cache ******************************
     */

    public final static String KEY_VIP_INFO = "KEY_VIP_INFO";

    /**
     * Returns null when nothing is stored, when the stored value is the empty string written on
     * logout, or when parsing fails. When the parsed record has no user id, the current user's id
     * is filled in on the returned object only; the stored JSON is not changed.
     */
    public static VipInfo getVipInfo() {
        String str = prefs.getString(KEY_VIP_INFO, null);
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        VipInfo vipInfo = null;
        try {
            vipInfo = JsonUtil.getGson().fromJson(str, new TypeToken<VipInfo>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vipInfo != null) {
            if (StringUtil.isEmpty(vipInfo.getUserID())) {
                UserInfo userInfo = getUserInfo();
                if (userInfo != null) {
                    vipInfo.setUserID(userInfo.getUserID());
                }
            }
        }
        return vipInfo;
    }

    /**
     * Sets lastUpdateTime to the current time on the object passed in before serializing, so the
     * caller's instance changes too. Null stores an empty string, which getVipInfo reads as no VIP
     * info.
     */
    public static void setVipInfo(VipMembership vipInfo) {
        String jsonStr = "";
        if (vipInfo != null) {
            vipInfo.setLastUpdateTime(System.currentTimeMillis());
            jsonStr = JsonUtil.getGson().toJson(vipInfo);
        }
        prefs.edit().putString(KEY_VIP_INFO, jsonStr).commit();
    }

    /**
     * =============获取设备ID=============
     */

    public static final String KEY_DEVICE_ID_ANDROID_V1 = "KEY_DEVICE_ID_ANDROID_V1";

    /**
     * 保存到sharedPreferences 以及 文件中
     * @param deviceID
     */
    public static void saveDeviceId(String deviceID) {
        // Empty ids are ignored. The id is written to preferences synchronously, and
        // saveDeviceIdToFile2 then copies it to files in the background if storage permission is
        // granted.
        if(StringUtil.isEmpty(deviceID)){
            return;
        }
        Logger.e("DeviceUtils",logTag + "->setDeviceID(" + deviceID + ")");
        prefs.edit().putString(KEY_DEVICE_ID_ANDROID_V1, deviceID).commit();
        saveDeviceIdToFile2(SupperApplication.getInstance(),deviceID,logTag + "->setDeviceID()");
    }


    /**
     * Reads preferences first. When that is empty it reads the id from files, and if one is found
     * saveDeviceId copies it back to preferences so the next call takes the fast path. That call
     * also writes the id to any candidate file paths that do not exist yet. When neither source
     * has an id, the file result is returned, which saveDeviceId ignores.
     */
    public static String getDeviceId(String from) {
        String tmp_deviceId = prefs.getString(KEY_DEVICE_ID_ANDROID_V1, "");
        Logger.e("DeviceUtils", logTag + "->getDeviceID(),tmp_deviceId=" + tmp_deviceId + ", from sharedPreferences");
        if(StringUtil.isNotEmpty(tmp_deviceId)){return tmp_deviceId;}
        String fileDeviceId=readDeviceIdFromFile();
        Logger.e("DeviceUtils", logTag + "->getDeviceID(),tmp_deviceId=" + tmp_deviceId + ", from file");
        try {
            saveDeviceId(fileDeviceId);
        } catch (Exception e){
            e.printStackTrace();
        }
        return fileDeviceId;
    }


    /**
     * =============获取设备ID=============
     */


    /**
     * =============设备mac地址=============
     */

    public static final String KEY_DEVICE_MAC_ADDRESS = "KEY_DEVICE_MAC_ADDRESS";

    public static void setDeviceMacAddress(String deviceMacAddress) {
        prefs.edit().putString(KEY_DEVICE_MAC_ADDRESS, deviceMacAddress).commit();
    }

    /**
     * =============设备mac地址=============
     */

    /**
     * =============全局配置信息=============
     */

    public static final String KEY_GLOBAL_SERVER_CONFIG = "KEY_GLOBAL_SERVER_CONFIG";

    /**
     * Never returns null. It returns the cached instance if setServerConfig ran in this process,
     * otherwise the stored JSON parsed with a TypeToken, otherwise a new default AppConfig when
     * nothing is stored or parsing fails.
     */
    public static AppConfig getServerConfig() {
        if (cachedServerConfig != null) {
            return cachedServerConfig;
        }
        String str = null;
        try {
            str = prefs.getString(KEY_GLOBAL_SERVER_CONFIG, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppConfig appConfig = null;
        if (StringUtil.isNotEmpty(str)) {
            try {
                appConfig = JsonUtil.getGson().fromJson(str, new TypeToken<AppConfig>() {
                }.getType());
            } catch (Exception e) {
            }
        }
        if (appConfig == null) {
            appConfig = new AppConfig();
        }
        return appConfig;
    }

    /**
     * Null is ignored. The cache is set only after toJson succeeds, so an object that fails to
     * serialize is neither cached nor stored.
     */
    public static void setServerConfig(AppConfig serverConfig) {
        if (serverConfig == null) {
            return;
        }
        try {
            String jsonStr = JsonUtil.getGson().toJson(serverConfig);
            cachedServerConfig = serverConfig;
            prefs.edit().putString(KEY_GLOBAL_SERVER_CONFIG, jsonStr).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * =============友盟配置信息=============
     */

    public static final String KEY_ALL_UMENG_CONFIG = "KEY_ALL_UMENG_CONFIG";

    /**
     * Same fallback order as getServerConfig: the cache, then the stored JSON, then a new
     * AppConfig3. Both share-count incrementers depend on it never returning null.
     */
    public static AppConfig3 getUmengConfig() {
        if (cachedUmengConfig != null) return cachedUmengConfig;
        String str = null;
        try {
            str = prefs.getString(KEY_ALL_UMENG_CONFIG, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppConfig3 appConfig = null;
        if (StringUtil.isNotEmpty(str)) {
            try {
                appConfig = JsonUtil.getGson().fromJson(str, AppConfig3.class);
            } catch (Exception e) {
            }
        }
        if (appConfig == null) {
            appConfig = new AppConfig3();
        }
        return appConfig;
    }

    /**
     * There is no try/catch here, so a serialization exception reaches the caller before the cache
     * is changed.
     */
    public static void setUmengConfig(AppConfig3 umengConfig) {
        if (umengConfig == null)
            return;
        String jsonStr = JsonUtil.getGson().toJson(umengConfig);
        cachedUmengConfig = umengConfig;
        prefs.edit().putString(KEY_ALL_UMENG_CONFIG, jsonStr).commit();
    }

    /**
     * =============最后阅读的书籍ID=============
     */
    public static String getLastReadBookId() {
        // Reads preferences only while the field is null; after that the value comes from memory.
        // The default empty string is cached too.
        if (lastReadBookId == null) {
            lastReadBookId = prefs.getString("KEY_LAST_READ_BOOK_ID", "");
        }
        return lastReadBookId;
    }

    /**
     * Updates the field and the stored value together so they stay in step. Passing null removes
     * the key, because putString with null removes it, and the next get reads preferences again
     * and returns "".
     */
    public static void setLastReadBookId(String bookId) {
        lastReadBookId = bookId;
        prefs.edit().putString("KEY_LAST_READ_BOOK_ID", bookId).commit();
    }

    /**
     * =============红点日期读写=============
     */
    public static void markRedPointDate(String key) {
        // Stores today's date as yyyyMMdd under KEY_RED_POINT_PREFIX + key; for example key "mall"
        // is stored as "KEY_RED_POINT_mall". Empty keys are ignored, and getRedPointDate returns
        // "" for a key that was never marked.
        if (StringUtil.isEmpty(key))
            return;
        String nowDate = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
        String keyName = KEY_RED_POINT_PREFIX + key;
        prefs.edit().putString(keyName, nowDate).commit();
    }

    public static String getRedPointDate(String key) {
        String keyName = KEY_RED_POINT_PREFIX + key;
        return prefs.getString(keyName, "");
    }

    private static final String NEW_USER_IS_DOU_DONG = "NEW_USER_IS_DOU_DONG_BOOL";

    public static void setNewUserIsDouDong(boolean vale) {
        prefs.edit().putBoolean(NEW_USER_IS_DOU_DONG, vale).commit();
    }

    /**
     * 安装安装时间 KEY
     */
    private static final String KEY_INSTALL_TIME_LAST_V2 = "KEY_INSTALL_TIME_LAST_V2";

    /**
     * 更新上次安装时间
     */
    public static void updateInstallTimeLast() {
        // Uses apply(), so the timestamp is written in the background; getInstallTimeLast returns
        // 0 until the first update.
        prefs.edit().putLong(KEY_INSTALL_TIME_LAST_V2, System.currentTimeMillis()).apply();
    }

    public static long getInstallTimeLast() {
        return prefs.getLong(KEY_INSTALL_TIME_LAST_V2, 0);
    }


    private static final String KEY_LAST_SELECT_PAY_TYPE_V1 = "KEY_LAST_SELECT_PAY_TYPE_V1";

    /**
     * 设置上次支付类型
     */
    public static void setLastPayType(PayChannel payChannel) {
        // Stores the enum constant's name; getLastPayType converts it back with valueOf.
        prefs.edit().putString(KEY_LAST_SELECT_PAY_TYPE_V1, payChannel.name()).commit();
    }

    public static PayChannel getLastPayType() {
        // Defaults to wxpay when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored name matches no PayChannel constant.
        return PayChannel.valueOf(prefs.getString(KEY_LAST_SELECT_PAY_TYPE_V1, PayChannel.wxpay.name()));
    }


    private static final String KEY_LAST_INSTALL_VERSION_CODE = "KEY_LAST_INSTALL_VERSION_CODE";

    /**
     * Returns 0 when never set. The presence of this key is also one of hasNoUserData's checks.
     */
    public static int getLastInstallVersionCode() {
        return prefs.getInt(KEY_LAST_INSTALL_VERSION_CODE, 0);
    }

    public static void setLastInstallVersionCode(int installVersionCode) {
        prefs.edit().putInt(KEY_LAST_INSTALL_VERSION_CODE, installVersionCode).commit();
    }

    /**
     * =============缓存服务器配置数据=============
     */
    private static String KEY_SERVER_CONFIG_MODEL_INFO = "KEY_SERVER_CONFIG_MODEL_INFO";

    /**
     * Serializes and writes while holding userInfoLock, the same lock used for user info. Null
     * stores an empty string.
     */
    public static void setServerConfigModel(ServerConfigModel serverConfigModel) {
        synchronized (userInfoLock) {
            String jsonStr = "";
            if (serverConfigModel != null) {
                jsonStr = JsonUtil.getGson().toJson(serverConfigModel);
            }
            prefs.edit().putString(KEY_SERVER_CONFIG_MODEL_INFO, jsonStr).commit();
        }
    }




    /**
     * =============是否小米系统=============
     */
    private static String KEY_IS_MIUI_SYSTEM = "is_miui_system";

    public static boolean isMiuiSystem() {
        return prefs.getBoolean(KEY_IS_MIUI_SYSTEM, false);
    }

    public static void setMiuiSystem(boolean isMiuiSystem) {
        try {
            prefs.edit().putBoolean(KEY_IS_MIUI_SYSTEM, isMiuiSystem).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * =============护眼模式提示=============
     */
    private static String KEY_TIPS_FOR_EYE = "is_tips_for_eye";

    public static boolean isTipsForEye() {
        return prefs.getBoolean(KEY_TIPS_FOR_EYE, false);
    }

    public static void setTipsForEye(boolean tipsForEye) {
        try {
            prefs.edit().putBoolean(KEY_TIPS_FOR_EYE, tipsForEye).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 存储上次清空缓存的日期
     */
    private static final String KEY_LAST_CLEAR_CACHE_DATE = "KEY_LAST_CLEAR_CACHE_DATE";

    /**
     * Stores whatever long the caller passes; 0 means the cache has never been cleared.
     */
    public static long getLastClearCacheDate() {
        return prefs.getLong(KEY_LAST_CLEAR_CACHE_DATE, 0);
    }

    public static void setLastClearCacheDate(long lastClearCacheDate) {
        try {
            prefs.edit().putLong(KEY_LAST_CLEAR_CACHE_DATE, lastClearCacheDate).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户使用的最后一次排序方式
     */
    private final static String KEY_LAST_SORT_TYPE_BY_USER = "KEY_LAST_SORT_TYPE_BY_USER";

    public static int getLastSortTypeByUser() {
        // Returns sort type 4 when the user has never chosen one.
        return prefs.getInt(KEY_LAST_SORT_TYPE_BY_USER, 4);
    }

    public static void setLastSortTypeByUser(int sortType) {
        try {
            prefs.edit().putInt(KEY_LAST_SORT_TYPE_BY_USER, sortType).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private final static String KEY_SIGN_LAST_SIGN_DATE = "KEY_SIGN_LAST_SIGN_DATE_v2";


    /**
     * 设置最后一次签到日期
     */
    public static void setSignLastSignDate(String userId, String date) {
        // The key is the constant followed by the user id, so each user keeps a separate last
        // sign-in date string.
        try {
            prefs.edit().putString(KEY_SIGN_LAST_SIGN_DATE + userId, date).commit();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final static String KEY_CAMERA_Permission_HAS_TIP = "KEY_CAMERA_Permission_HAS_TIP_2";

    /**
     * Returns false until markCameraPermissionTip runs. No method here writes false to this key.
     */
    public static boolean hasCameraPermissionTip() {
        return prefs.getBoolean(KEY_CAMERA_Permission_HAS_TIP, false);
    }

    public static void markCameraPermissionTip() {
        try {
            prefs.edit().putBoolean(KEY_CAMERA_Permission_HAS_TIP, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private final static String KEY_DEFAULT_BOOK_GROUP_ID = "KEY_DEFAULT_BOOK_GROUP_ID";

    public static int getDefaultBookGroupId() {
        // Returns group id 0 when none has been stored.
        return prefs.getInt(KEY_DEFAULT_BOOK_GROUP_ID, 0);
    }

    public static void setDefaultBookGroupId(int id) {
        try {
            prefs.edit().putInt(KEY_DEFAULT_BOOK_GROUP_ID, id).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private final static String KEY_USER_HAS_RECHARGE_MAP = "KEY_USER_HAS_RECHARGE_MAP_1109";

    /**
     * Returns a mutable list, which is empty when nothing is stored or the JSON cannot be parsed.
     * Only JsonSyntaxException is caught here. Other exceptions go to the caller; addRechargedId
     * catches them.
     */
    private static List<String> getRechargedIds() {
        String str = prefs.getString(KEY_USER_HAS_RECHARGE_MAP, "");
        if (StringUtil.isEmpty(str))
            return new ArrayList<>();
        try {
            List<String> map = JsonUtil.getGson().fromJson(str, new TypeToken<List<String>>() {
            }.getType());
            if (map != null) return map;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Adds an id only when it is not already in the list, so the stored list works as an ordered
     * set; for example adding "a", "b", "a" stores ["a","b"]. The whole list is read, changed and
     * written back on each call.
     */
    public static void addRechargedId(String id) {
        try {
            List<String> idList = getRechargedIds();

            if (idList.contains(id))
                return;

            idList.add(id);
            String jsonString = JsonUtil.getGson().toJson(idList);
            prefs.edit().putString(KEY_USER_HAS_RECHARGE_MAP, jsonString).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * result: ""=未设置，否则为"true"或"false"
     *
     * @param key
     * @return
     */
    public static String getRcFlag(String key) {
        // Uses the same "_rc" suffix as setRcFlag; for example "book1" reads "book1_rc". The value
        // is kept as text, so an empty result means the flag was never set.
        key += "_rc";
        return prefs.getString(key, "");
    }

    /**
     * rcFlag + "" turns the boolean into the text "true" or "false", and apply() queues the write.
     */
    public static void setRcFlag(String key, boolean rcFlag) {
        key += "_rc";
        prefs.edit().putString(key, rcFlag + "").apply();
    }

    private final static String KEY_SHOW_DUI_HUAN_DIALOG = "KEY_SHOW_DUI_HUAN_DIALOG";

    public static boolean isShowDuiHuanDialog() {
        return prefs.getBoolean(KEY_SHOW_DUI_HUAN_DIALOG, false);
    }

    public static void setShowDuiHuanDialog(boolean showDuiHuanDialog) {
        try {
            prefs.edit().putBoolean(KEY_SHOW_DUI_HUAN_DIALOG, showDuiHuanDialog).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private final static String KEY_LAST_SPEAKER_CHOICE = "KEY_LAST_SPEAKER_CHOICE_v3";

    /**
     * Always returns a mutable list, ordered most recent first as addSpeakerChoice leaves it. The
     * list is empty when nothing is stored or parsing fails.
     */
    public static List<String> getSpeakerHistory() {
        String str = prefs.getString(KEY_LAST_SPEAKER_CHOICE, "");
        List<String> result = null;

        if (StringUtil.isNotEmpty(str)) {
            try {
                result = JsonUtil.getGson().fromJson(str, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }


    /**
     * Moves a name to the front of the history. An existing entry is removed first so the name
     * appears only once, then the name is inserted at index 0. Example: [b, a, c] plus "a" becomes
     * [a, b, c], and plus "d" becomes [d, b, a, c]. The list has no size limit. Returns null for
     * an empty name; otherwise it returns the updated list, even when saving failed.
     */
    public static List<String> addSpeakerChoice(String nickName) {
        if (StringUtil.isEmpty(nickName)) return null;
        List<String> list = getSpeakerHistory();

        // Builds a lookup of the existing names; only containsKey is used on it.
        Map<String, String> saveMap = listToMap(list);

        if (saveMap.containsKey(nickName)) {
            list.remove(nickName);
        }

        list.add(0, nickName);

        try {
            String jsonString = JsonUtil.getGson().toJson(list);
            prefs.edit().putString(KEY_LAST_SPEAKER_CHOICE, jsonString).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Maps each string to itself, so duplicates become one entry. Null or empty input returns an
     * empty HashMap, never null.
     */
    public static Map<String, String> listToMap(List<String> list) {
        Map<String, String> saveMap = new HashMap<>();
        if (list == null)
            return saveMap;
        if (list.size() == 0)
            return saveMap;
        for (String l : list) {
            saveMap.put(l, l);
        }
        return saveMap;
    }


    public static final String KEY_SHAKE_USER_ICON = "KEY_SHAKE_USER_ICON";

    public static void setShakeUserIcon(boolean shake) {
        try {
            // Uses apply(), so the flag is written in the background.
            prefs.edit().putBoolean(KEY_SHAKE_USER_ICON, shake).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String KEY_HAS_MESSAGE_FOR_USER_CENTER = "KEY_HAS_MESSAGE_FOR_USER_CENTER";

    public static boolean hasMessageForUserCenter() {
        return prefs.getBoolean(KEY_HAS_MESSAGE_FOR_USER_CENTER, false);
    }

    public static void setMessageForUserCenter(boolean hasMessage) {
        try {
            prefs.edit().putBoolean(KEY_HAS_MESSAGE_FOR_USER_CENTER, hasMessage).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ==================保存一些简单的数据==============
     *
     * @param key
     */

    public static String getIrcValue(String key) {
        // Keys are prefixed with "irc_key_". Returns "" when unset, and null only when getString
        // throws, for example when a non-string value is stored under that key.
        String result = null;
        try {
            result = prefs.getString("irc_key_" + key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setIrcValue(String key, String value) {
        try {
            prefs.edit().putString("irc_key_" + key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 最后一次执行升级程序的版本key name
     */
    public static final String KEY_LAST_EXEC_UPDATE_TOKEN_NAME = "KEY_LAST_EXEC_UPDATE_TOKEN_VALUE";

    /**
     * 设置最后一次执行升级的token
     *
     * @param token
     */
    public static void setLastExecUpdateToken(String token) {
        try {
            prefs.edit().putString(KEY_LAST_EXEC_UPDATE_TOKEN_NAME, token).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 该KEY标识更新弹出框不再提示
     */

    private static final String KEY_APP_UPDATE_CLICKED_CLOSE = "KEY_APP_UPDATE_CLICKED_CLOSE";

    /**
     * 设置是否点击了更新×按钮
     * @param flag
     */
    public static void setAppUpdateClickedClose(boolean flag) {
        try {
            prefs.edit().putBoolean(KEY_APP_UPDATE_CLICKED_CLOSE, flag).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否点击了'×'
     * @return
     */
    public static boolean isAppUpdateClickedClose() {
        // Returns false both when unset and when reading throws.
        try {
            return prefs.getBoolean(KEY_APP_UPDATE_CLICKED_CLOSE, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 该KEY标识最后的更新版本
     */

    private static final String KEY_APP_LAST_VERSION = "KEY_APP_LAST_VERSION";

    /**
     * 设置当前服务器Update的版本号
     *
     * @param flag
     */
    public static void setAppLastVersion(float flag) {
        // The version is kept as a float; the getter's default of 0 means no server version has
        // been recorded.
        try {
            prefs.edit().putFloat(KEY_APP_LAST_VERSION, flag).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float getAppLastVersion() {
        try {
            return prefs.getFloat(KEY_APP_LAST_VERSION, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 保存阅读页亮度
     */
    private static final String KEY_READER_PAGE_LIGHTENESS = "KEY_READER_PAGE_LIGHTENESS";

    public static void setReaderPageLightness(float lightness) {
        try {
            prefs.edit().putFloat(KEY_READER_PAGE_LIGHTENESS, lightness).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 both when unset and on error, so a caller cannot tell a stored 0 from no value.
     */
    public static float getReaderPageLightness() {
        float result = 0;
        try {
            result = prefs.getFloat(KEY_READER_PAGE_LIGHTENESS, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 内存中的就绪标记，默认为true
     */
    private static final AtomicBoolean ready = new AtomicBoolean(true);

    /**
     * Changes an in-memory flag that is not saved to preferences; it starts as true each time the
     * process starts. AtomicBoolean makes the change visible across threads without locking.
     */
    public static void setReady(boolean flag) {
        ready.set(flag);
    }

    public static boolean isReady() {
        return ready.get();
    }

    public static final String KEY_IMEI_UPLOAD_STATUS = "KEY_IMEI_UPLOAD_STATUS";

    /**
     * Returns -1 both when prefs is not initialised and when no status has been stored.
     */
    public static int getImeiUploadStatus() {
        if (prefs == null)
            return -1;
        return prefs.getInt(KEY_IMEI_UPLOAD_STATUS, -1);
    }

    /**
     * Prefix for the markRedPointDate and getRedPointDate keys. It is used above its declaration,
     * which is allowed because it is a static compile-time constant.
     */
    public static final String KEY_RED_POINT_PREFIX = "KEY_RED_POINT_";

    public static final String KEY_IRC_GENERAL_INFO = "RespIrcGeneralInfo_v1";

    /**
     * Never returns null. An empty store, a null parse result or a JsonSyntaxException all fall
     * back to IrcGeneralInfo.getDefault().
     */
    public static IrcGeneralInfo getIrcGeneralInfo() {
        String str = null;
        try {
            str = prefs.getString(KEY_IRC_GENERAL_INFO, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtil.isEmpty(str))
            return IrcGeneralInfo.getDefault();
        IrcGeneralInfo result = null;
        try {
            result = JsonUtil.getGson().fromJson(str, IrcGeneralInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (result == null)
            result = IrcGeneralInfo.getDefault();
        return result;
    }

    /**
     * Gson writes a null argument as the text "null". The getter parses that to null and then
     * returns the default instead.
     */
    public static void setIrcGeneralInfo(IrcGeneralInfo ircGeneralInfo) {
        try {
            String jsonStr = JsonUtil.getGson().toJson(ircGeneralInfo);
            prefs.edit().putString(KEY_IRC_GENERAL_INFO, jsonStr).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String KEY_WIDGET_THEME_ID = "KEY_WIDGET_THEME_ID";

    public static void setWidgetThemeId(int id) {
        try {
            prefs.edit().putInt(KEY_WIDGET_THEME_ID, id).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getWidgetThemeId() {
        int result = 0;
        try {
            result = prefs.getInt(KEY_WIDGET_THEME_ID, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores today as yyyy-MM-dd, which differs from the yyyyMMdd format used for red-point and
     * share dates, so compare it with a date in the same format.
     */
    public static void markWidgetDataTime() {
        String dateString = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        try {
            prefs.edit().putString("KEY_WIDGET_DATA_LAST_TIME", dateString).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getWidgetDataLastTime() {
        String result = "";
        try {
            result = prefs.getString("KEY_WIDGET_DATA_LAST_TIME", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static final String KEY_WIDGET_FLAG_FROM_V1 = "KEY_WIDGET_FLAG_FROM_V1";

    public static boolean isWidgetFlagFromV1() {
        try {
            return prefs.getBoolean(KEY_WIDGET_FLAG_FROM_V1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setWidgetFlagFromV1(boolean status) {
        try {
            prefs.edit().putBoolean(KEY_WIDGET_FLAG_FROM_V1, status).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFollowWechat(String userId, boolean state) {
        try {
            prefs.edit().putBoolean(userId + "_follow_wechat", state).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isFollowWechat(String userId) {
        try {
            return prefs.getBoolean(userId + "_follow_wechat", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ==================漫画阅读参数==============
     */
    private final static String KEY_CARTOON_READER_SCREEN_ORIENTATION = "KEY_CARTOON_READER_SCREEN_ORIENTATION";

    public static void setCartoonScreenOrientation(boolean state) {
        try {
            prefs.edit().putBoolean(KEY_CARTOON_READER_SCREEN_ORIENTATION, state).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true both when unset and when reading throws.
     */
    public static boolean getCartoonScreenOrientation() {
        try {
            return prefs.getBoolean(KEY_CARTOON_READER_SCREEN_ORIENTATION, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private final static String KEY_CARTOON_READER_BROWSE_MODE = "KEY_CARTOON_READER_BROWSE_MODE";

    public static void setCartoonBrowseMode(boolean mode) {
        try {
            prefs.edit().putBoolean(KEY_CARTOON_READER_BROWSE_MODE, mode).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isCartoonBrowseMode() {
        try {
            return prefs.getBoolean(KEY_CARTOON_READER_BROWSE_MODE, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    private static final String KEY_CARTOON_READING_GUIDE_IS_SHOWED = "KEY_CARTOON_READING_GUIDE_IS_SHOWED_V2";

    /**
     * 漫画是否显示了阅读引导页
     * @return
     */
    public static boolean isCartoonReadingGuideShowed() {
        try {
            return prefs.getBoolean(KEY_CARTOON_READING_GUIDE_IS_SHOWED, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 标记漫画已经显示了阅读引导页
     */
    public static void markCartoonReadingGuideShowed() {
        // The guide flags here are set only to true, so each guide counts as shown for good once
        // marked.
        try {
            prefs.edit().putBoolean(KEY_CARTOON_READING_GUIDE_IS_SHOWED, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static final String KEY_CARTOON_READING_GUIDE_IS_SHOWED_STRIP = "KEY_CARTOON_READING_GUIDE_IS_SHOWED_strip";

    /**
     * 漫画是否显示了条漫阅读引导
     * @return
     */
    public static boolean isCartoonStripGuideShowed() {
        try {
            return prefs.getBoolean(KEY_CARTOON_READING_GUIDE_IS_SHOWED_STRIP, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 标记条漫阅读引导已经显示
     */
    public static void markCartoonStripGuideShowed() {
        try {
            prefs.edit().putBoolean(KEY_CARTOON_READING_GUIDE_IS_SHOWED_STRIP, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In-memory flag that is not saved to preferences; it starts as true and resetGuideFlag sets
     * it back to true.
     */
    private static volatile boolean guideFlag = true;
    public static boolean getGuideFlag() {
        return guideFlag;
    }

    public static void resetGuideFlag() {
        guideFlag = true;
    }

    private static final String KEY_BFR_GUIDE_TIPS_PREFIX = "KEY_BFR_GUIDE_TIPS_STATUS_";

    /**
     * 按场景标记引导提示已显示
     * @param sceneId
     */
    public static void markBfrGuideTipsShown(int sceneId) {
        // One key per scene; for example scene 3 uses "KEY_BFR_GUIDE_TIPS_STATUS_3", so marking
        // one scene leaves the others unmarked.
        try {
            prefs.edit().putBoolean(KEY_BFR_GUIDE_TIPS_PREFIX + sceneId , true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isBfrGuideTipsShown(int sceneId) {
        try {
            return prefs.getBoolean(KEY_BFR_GUIDE_TIPS_PREFIX + sceneId , false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否需要显示阅读记录引导
     *
     * @return
     */
    public static boolean isNeedShowReadingRecordGuide() {
        try {
            return prefs.getBoolean("KEY_NEED_SHOW_READING_RECORD_GUIDE", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 标记阅读记录是否显示过引导
     */
    public static boolean setNeedShowReadingRecordGuide(boolean isShow) {
        // Returns the result of commit(), which is true when the write reached disk. Returns false
        // when commit fails or an exception is caught.
        boolean status=false;
        try {
            status= prefs.edit().putBoolean("KEY_NEED_SHOW_READING_RECORD_GUIDE", isShow).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }


    /**
     * 福利页领取金豆状态
     */
    public static void setWelfareGoldBeanReceiveStatus(String userId, String value) {
        // The key is the user id followed by a fixed suffix, so each user has a separate status
        // string.
        String key = userId + "_KEY_WELFARE_GOLD_BEAN_RECEIVE_STATUS";
        try {
            prefs.edit().putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setWelfareGoldBeanWindowStatus(String userId, boolean value) {
        String key = userId + "_KEY_WELFARE_GOLD_BEAN_WINDOW_STATUS";
        try {
            prefs.edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static final String NEW_USER_ENTER_DISCOUNT = "__RD__20200303";

    /**
     * The key is the prefix joined to the current user's id and then lower-cased, so ids that
     * differ only in case share one entry. Returns null when there is no signed-in user, nothing
     * is stored, or the JSON cannot be parsed.
     */
    public static Discount getRdInfo() {
        UserInfo user = getUserInfo();

        if (user == null || StringUtil.isEmpty(user.getUserID())) {
            return null;
        }

        String uid = StringUtil.toLowerCase(NEW_USER_ENTER_DISCOUNT + user.getUserID());
        String tmp_rdString = prefs.getString(uid, null);
        if (StringUtil.isEmpty(tmp_rdString)) {
            return null;
        }
        Discount discountInfo = null;
        try {
            discountInfo = JsonUtil.getGson().fromJson(tmp_rdString, Discount.class);
        } catch (Exception e) {
        }
        return discountInfo;
    }

    /**
     * Needs a signed-in user with an id; otherwise the discount is dropped without notice. Uses
     * the same lower-cased key as getRdInfo.
     */
    public static void setRdInfo(Discount discountInfo) {

        if (discountInfo == null) {
            return;
        }

        UserInfo user = getUserInfo();

        if (user == null || StringUtil.isEmpty(user.getUserID())) {
            return;
        }

        String uid = StringUtil.toLowerCase(NEW_USER_ENTER_DISCOUNT + user.getUserID());
        try {
            prefs.edit().putString(uid, JsonUtil.getGson().toJson(discountInfo)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final static String USER_RECHARGED_PREFIX = "recharge_20200303";

    /**
     * The key holds only the prefix and the user id, with no date, so the flag lasts across days
     * until setRechargedToday overwrites it. Returns false when there is no user or reading fails.
     */
    public static boolean isRechargedToday() {
        boolean result = false;
        try {
            UserInfo user = getUserInfo();
            if (user == null || StringUtil.isEmpty(user.getUserID())) {
                return result;
            }
            String uid = StringUtil.toLowerCase(USER_RECHARGED_PREFIX + user.getUserID());
            result = prefs.getBoolean(uid, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setRechargedToday(boolean isRecharged) {
        try {
            UserInfo user = getUserInfo();
            if (user == null || StringUtil.isEmpty(user.getUserID())) {
                return;
            }
            String uid = StringUtil.toLowerCase(USER_RECHARGED_PREFIX + user.getUserID());
            prefs.edit().putBoolean(uid, isRecharged).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final static String NEW_USER_RECHARGE_DISCOUNT_LAST_DATE = "KEY_NEW_USER_RECHARGE_DISCOUNT_LAST_DATE_20180507";

    /**
     * Returns true only when the stored yyyy-MM-dd date equals today's, so the mark ends when the
     * formatted date changes. The key is shared by the whole device, not kept per user.
     */
    public static boolean isNewUserDiscountToday() {
        try {
            String value = prefs.getString(NEW_USER_RECHARGE_DISCOUNT_LAST_DATE, "");
            String today = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            return today.equals(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void markNewUserDiscountToday() {
        try {
            String today = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            prefs.edit().putString(NEW_USER_RECHARGE_DISCOUNT_LAST_DATE, today).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final static String KEY_APPRENTICE_CONFIG_INFO = "KEY_APPRENTICE_CONFIG_INFO";

    /**
     * A null config is stored as the text "null".
     */
    public static void setApprenticeConfig(ApprenticeConfig configInfo) {
        try {
            String str = JsonUtil.getGson().toJson(configInfo);
            prefs.edit().putString(KEY_APPRENTICE_CONFIG_INFO, str).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the default config when the key is empty or any exception occurs. A stored "null"
     * parses to null, and that null is returned.
     */
    public static ApprenticeConfig getApprenticeConfig() {

        try {
            String str = prefs.getString(KEY_APPRENTICE_CONFIG_INFO, "");
            if (StringUtil.isEmpty(str)) {
                return ApprenticeConfig.getDefaultApprenticeConfigInfo();
            }
            ApprenticeConfig configInfo = JsonUtil.getGson().fromJson(str, new TypeToken<ApprenticeConfig>() {
            }.getType());
            return configInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ApprenticeConfig.getDefaultApprenticeConfigInfo();
    }

    private static String KEY_HAS_ADVERT_GDT = "KEY_HAS_ADVERT_GDT_20180803";

    /**
     * Controls getAdvertConfig: while this returns false, the stored ad config is ignored.
     */
    public static boolean hasAdvertGdt() {
        try {
            return prefs.getBoolean(KEY_HAS_ADVERT_GDT, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setAdvertGdt(boolean hasAdvert) {
        try {
            prefs.edit().putBoolean(KEY_HAS_ADVERT_GDT, hasAdvert).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final static String IS_CODE_SHITU_REGISTED = "is_code_shi_tu_registed_v1";

    /**
     * @return
     * @Description 是否注册师徒关系
     */
    public static boolean isCodeShiTuRegistered() {
        return prefs.getBoolean(IS_CODE_SHITU_REGISTED, false);
    }

    /**
     * @Description 标记已注册师徒关系
     */
    public static void markCodeShiTuRegistered() {
        // Unlike the getter, this does nothing when prefs is not initialised instead of throwing.
        if (prefs == null) return;
        try {
            prefs.edit().putBoolean(IS_CODE_SHITU_REGISTED, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static final String SOFT_KEYBOARD_WEIGHT = "KeySoftKeyboardHeight";

    /**
     * 488 is returned both before init and when no height has been stored.
     */
    public static int getSoftKeyboardHeight() {
        if (prefs != null) {
            return prefs.getInt(SOFT_KEYBOARD_WEIGHT, 488);
        }
        return 488;
    }


    public static void setSoftKeyboardHeight(int wight) {
        if (prefs != null) {
            try {
                prefs.edit().putInt(SOFT_KEYBOARD_WEIGHT, wight).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 广告配置信息
     */

    private static final String KEY_ADVERT_CONFIG_MODEL_20180920 = "KEY_ADVERT_CONFIG_MODEL_20180920";

    /**
     * Returns the stored config only when hasAdvertGdt() is true and non-empty JSON is stored.
     * Otherwise it returns null and logs the reason. Parse exceptions are logged with their
     * message and also return null.
     */
    public static AdvConfigs getAdvertConfig() {

        try {
            if (hasAdvertGdt()) {
                String str = prefs.getString(KEY_ADVERT_CONFIG_MODEL_20180920, null);
                if (StringUtil.isNotEmpty(str)) {
                    return JsonUtil.getGson().fromJson(str,AdvConfigs.class);
                } else {
                    Logger.e(logTag,"getKEY_ADVERT_CONFIG_MODEL_20180920() str = null");
                }
            } else {
                Logger.e(logTag,"getKEY_ADVERT_CONFIG_MODEL_20180920() hasAdv = false");
            }
        } catch (Exception e) {
            Logger.e(logTag,"getKEY_ADVERT_CONFIG_MODEL_20180920(),expMsg:" + e.getMessage());
        }
        return null;
    }

    public static void setAdvertConfig(AdvConfigs configInfo) {
        if (configInfo == null)
            return;
        try {
            String str = JsonUtil.getGson().toJson(configInfo);
            prefs.edit().putString(KEY_ADVERT_CONFIG_MODEL_20180920, str).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 权限请求次数
     */
    private static final String KEY_PERMISSON_REQUEST_COUNT = "KEY_PERMISSON_REQUEST_COUNT_v2";

    /**
     * Reads the counter, adds one, writes it and returns the new value; for example a stored 0
     * becomes 1 and 1 is returned. Returns 0 if the read or the write throws.
     */
    public static int incrementPermissionRequestCount() {
        int result = 0;
        try {
            result = getPermissionRequestCount() + 1;
            prefs.edit().putInt(KEY_PERMISSON_REQUEST_COUNT, result).commit();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    public static int getPermissionRequestCount() {
        int result = 0;
        try {
            result = prefs.getInt(KEY_PERMISSON_REQUEST_COUNT, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 是否显示声明弹窗
     */
    private static final String KEY_DISPLAY_STATEMENT_POP = "KEY_DISPLAY_STATEMENT_POP_";

    /**
     * One flag per caller key, stored under the KEY_DISPLAY_STATEMENT_POP prefix followed by that
     * key.
     */
    public static void setDisplayStatementPop(String key, boolean state) {
        try {
            prefs.edit().putBoolean(KEY_DISPLAY_STATEMENT_POP + key, state).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDisplayStatementPop(String key) {
        boolean result = false;
        try {
            result = prefs.getBoolean(KEY_DISPLAY_STATEMENT_POP + key, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 阅读配置，读取失败或未设置时返回默认配置
     */
    public static ReadConfig getReadConfig() {
        // Falls back to ReadConfig.loadDefaultConfig() when the key is empty, when parsing throws,
        // or when parsing returns null.
        try {
            String str = prefs.getString("KEY_READ_CONFIG", "");
            ReadConfig readConfig = null;
            if (StringUtil.isNotEmpty(str)) {
                readConfig = JsonUtil.getGson().fromJson(str, new TypeToken<ReadConfig>() {
                }.getType());
            }
            if (readConfig != null) {
                return readConfig;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ReadConfig.loadDefaultConfig();
    }

    /**
     * ==================分享追评阅读==============
     */

    public static long getShareFirstInPerDay() {
        return prefs.getLong("KEY_SHARE_FIRST_IN_PER_DAY ", 0);
    }

    private static final String KEY_SHARE_FEED_GUIDE_STEP1 = "KEY_SHARE_FEED_GUIDE_STEP1";

    public static boolean isShareFeedGuideStep1() {
        return prefs.getBoolean(KEY_SHARE_FEED_GUIDE_STEP1, false);
    }

    public static void setShareFeedGuideStep1(boolean isFinish) {
        try {
            prefs.edit().putBoolean(KEY_SHARE_FEED_GUIDE_STEP1, isFinish).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String KEY_SHARE_FEED_GUIDE_STEP2 = "KEY_SHARE_FEED_GUIDE_STEP2";

    public static boolean isShareFeedGuideStep2() {
        return prefs.getBoolean(KEY_SHARE_FEED_GUIDE_STEP2, false);
    }

    public static void setShareFeedGuideStep2(boolean isFinish) {
        try {
            prefs.edit().putBoolean(KEY_SHARE_FEED_GUIDE_STEP2, isFinish).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static final String KEY_SHARE_FEED_POOL_GUIDE = "KEY_SHARE_FEED_POOL_GUIDE";

    public static boolean isShareFeedPoolGuide() {
        return prefs.getBoolean(KEY_SHARE_FEED_POOL_GUIDE, false);
    }

    public static void setShareFeedPoolGuide(boolean isFinish) {
        try {
            prefs.edit().putBoolean(KEY_SHARE_FEED_POOL_GUIDE, isFinish).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String KEY_BOOK_ID_PREFIX = "k_bk_id_";

    /**
     * The key is "k_bk_id_" + id, lower-cased, so "ABC" and "abc" share one mark. markBookId sets
     * it, and no method here clears it.
     */
    public static boolean isBookIdMarked(String bookId) {

        String key = StringUtil.toLowerCase(KEY_BOOK_ID_PREFIX + bookId);

        return prefs.getBoolean(key, false);
    }

    public static void markBookId(String bookId) {
        String key = StringUtil.toLowerCase(KEY_BOOK_ID_PREFIX + bookId);
        prefs.edit().putBoolean(key, true).commit();
    }

    public static boolean isNotSupported(String bookId) {
        return false;
    }
    //是否显示过短文指引
    private static String shortEssayGuideKey = "short_essay_guide";
    public static boolean isGuideShownFlag(){
        return prefs.getBoolean(shortEssayGuideKey,false);
    }
    public static void setGuideShownFlag(boolean value){
        try {

            prefs.edit().putBoolean(shortEssayGuideKey,value).commit();

        }catch (Exception e){

            e.printStackTrace();
        }
    }
    /**
     * 标识是否进入过偏好选择
     */
    private static final String KEY_ENTER_TO_PREFERENCE_CHOICE = "KEY_ENTER_TO_PREFERENCE_CHOICE";

    public static boolean isEnterPreferenceChoice() {
        return prefs.getBoolean(KEY_ENTER_TO_PREFERENCE_CHOICE, false);

    }

    public static void markEnterPreferenceChoice() {
        // Uses apply(), so the flag is written in the background.
        prefs.edit().putBoolean(KEY_ENTER_TO_PREFERENCE_CHOICE, true).apply();
    }

    /**
     * 保存广告信息
     */
    private static final String KEY_BAIDU_AD_INFO_CONFIG = "KEY_BAIDU_AD_INFO_CONFIG";

    /**
     * Returns null when nothing is stored, because Gson's fromJson returns null for a null string.
     * There is no try/catch here, so malformed JSON throws to the caller.
     */
    public  static BaiduAdInfo getBaiduAdInfo(){
        String baiduAdInfoStr=prefs.getString(KEY_BAIDU_AD_INFO_CONFIG,null);
        return JsonUtil.getGson().fromJson(baiduAdInfoStr,BaiduAdInfo.class);
    }
    public static void setBaiduAdInfo(BaiduAdInfo baiduAdInfo){
        try {
            String jsonStr = JsonUtil.getGson().toJson(baiduAdInfo);
            prefs.edit().putString(KEY_BAIDU_AD_INFO_CONFIG, jsonStr).commit();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 最终的广告策略返回值
     * @return true ：需要显示广告  false:不需要显示广告
     */
    public static boolean isNeedShowAdv2() {
        // Passes the answer through from AdvFlagTask's expire info. Any exception, including a
        // null from getExpireInfo, is treated as no ads needed.
        try {
            return AdvFlagTask.getExpireInfo().isNeedShowAdv();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * 去广告有效期
     */
    private static final String KEY_NO_ADV_EXPIRE_TIME = "KEY_NO_ADV_EXPIRE_TIME";

    /**
     * Returns the stored text as it is, or "" when unset or on error; nothing is parsed.
     */
    public static String getNoAdvExpireTime() {
        String result = "";
        try {
            result = prefs.getString(KEY_NO_ADV_EXPIRE_TIME, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }


    private static final String KEY_NO_ADV_EXPIRE_TIME_BY_LOOK_VIDEO = "KEY_NO_ADV_EXPIRE_TIME_BY_LOOK_VIDEO";
    /**
     * 观看广告的有效期
     * @param time
     */
    public static void setNoAdvExpireTimeByLookVideo(long time) {
        // Stores the millisecond time as a yyyy-MM-dd HH:mm:ss string, so the getter returns text
        // rather than a long and the milliseconds are dropped.
        try {
            String value = DateUtil2.formatDate(time, "yyyy-MM-dd HH:mm:ss");
            prefs.edit().putString(KEY_NO_ADV_EXPIRE_TIME_BY_LOOK_VIDEO, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getNoAdvExpireTimeByLookVideo() {
        String result = "";
        try {
            result = prefs.getString(KEY_NO_ADV_EXPIRE_TIME_BY_LOOK_VIDEO, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * 观看广告的次数
     */
    private static final String KEY_NO_ADV_WATCH_NUM_BY_LOOK_VIDEO = "KEY_NO_ADV_WATCH_NUM_BY_LOOK_VIDEO";
    /**
     * Reads the count, adds one and writes it with apply(). Nothing here resets it by date, so the
     * count keeps growing across days.
     */
    public static void incrementNoAdvWatchNum() {
        try {
            int num = getNoAdvWatchNum();
            prefs.edit().putInt(KEY_NO_ADV_WATCH_NUM_BY_LOOK_VIDEO, num + 1).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getNoAdvWatchNum() {
        int num =0;
        try {
            num=prefs.getInt(KEY_NO_ADV_WATCH_NUM_BY_LOOK_VIDEO,0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * 观看广告解锁章节
     */
    private static final  String KEY_WATCH_VIDEO_UNLOCK_CHAPTER="KEY_WATCH_VIDEO_UNLOCK_CHAPTER";
   /**
    * Stores the whole state as JSON with apply(); a null state is stored as the text "null".
    */
   public static void setWatchVideoUnlockChapter(WatchResetState state){
        try {
            prefs.edit().putString(KEY_WATCH_VIDEO_UNLOCK_CHAPTER,JsonUtil.getGson().toJson(state)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson returns null for an empty string and for the text "null", so a null result means no
     * state was recorded. Parse failures also return null.
     */
    public static WatchResetState getWatchVideoUnlockChapter() {
        try {
            String str = prefs.getString(KEY_WATCH_VIDEO_UNLOCK_CHAPTER, "");
            return JsonUtil.getGson().fromJson(str, new TypeToken<WatchResetState>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*********************************DeviceUtils优化 **********************************/

    /**
     * 将deviceId保存到文件
     * @param context
     * @param tmp_device_id
     */
    public static void saveDeviceIdToFile2(final Context context, final String tmp_device_id, String from) {

        // Returns early without logging for a null context or an empty id. It logs and returns
        // when WRITE_EXTERNAL_STORAGE is not granted. The file writes run on TimelyTaskExecutor,
        // so the method returns before they finish.
        if (context == null)
            return;

        if (StringUtil.isEmpty(tmp_device_id)) {
            return;
        }

        if(!EasyPermissions.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
            Logger.e("DeviceUtils",logTag + "->saveDeviceIdToFile(),没有SD卡读写权限,from=" + from + ",deviceId=" + tmp_device_id);
            return;
        }

        Logger.e("DeviceUtils",logTag + "->saveDeviceIdToFile(),deviceId=" + tmp_device_id + ",from=" + from);

        TimelyTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Candidate file locations come from PathUtil; each location is handled on its
                    // own.
                    List<String> tmp_saf_paths = PathUtil.getDeviceIdPathList(logTag + "->saveDeviceIdToFile()");
                    for (String tmp_saf : tmp_saf_paths) {
                        try {
                            // Paths that already have a file are skipped, so an existing file's id
                            // is never replaced and only missing files get the new id. A failure
                            // on one path is logged, and the loop moves on to the next.
                            if (FileUtil2.fileExist(tmp_saf)) {
                                continue;
                            }
                            Logger.e("DeviceUtils",logTag + "->saveDeviceIdToFile(),deviceId=" + tmp_device_id + ",saveFile=" + tmp_saf);
                            FileUtil.saveTextToFilePath(tmp_saf, tmp_device_id);
                        } catch (Exception e) {
                            Logger.e(logTag, "saveDeviceIdToFile(),save '" + tmp_device_id + "' to path:" + tmp_saf + " failed!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * 从文件读取deviceId
     * @return
     */
    private static String readDeviceIdFromFile() {
        // Checks the same write permission used when saving before reading anything. Goes through
        // the candidate paths in list order and returns the first non-empty content, skipping
        // missing files and read failures. Returns null when permission is missing; it can return
        // null or an empty string when no file has any text.
        String tmp_device_id = null;
        try {
            if(!EasyPermissions.hasPermissions(SupperApplication.getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE")){
                Logger.e("DeviceUtils",logTag + "->getDeviceID(),没有SD卡读取权限");
                return tmp_device_id;
            }

            List<String> tmp_saf_paths = PathUtil.getDeviceIdPathList(logTag + "->getDeviceID()");
            for (String tmp_saf : tmp_saf_paths) {
                if (!FileUtil2.fileExist(tmp_saf)) {
                    continue;
                }
                try {
                    tmp_device_id = FileUtil.getTextByFilePath(tmp_saf);
                } catch (Exception e) {
                }
                if (StringUtil.isNotEmpty(tmp_device_id)) {
                    Logger.e("DeviceUtils", logTag + "->getDeviceID(),tmp_device_id=" + tmp_device_id + ",fromFile=" + tmp_saf);
                    return tmp_device_id;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp_device_id;
    }

    /**
     * 位置信息
     */
    private static final String KEY_TECENT_LOCATION_INFO = "KEY_TECENT_LOCATION_INFO";

    /**
     * Any exception during serialization or writing is ignored without a stack trace.
     */
    public static void setLocationInfo(AppConfigInfo locationInfo) {
        try {
            String jsonStr = JsonUtil.getGson().toJson(locationInfo);
            prefs.edit().putString(KEY_TECENT_LOCATION_INFO, jsonStr).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an empty stored string or any failure.
     */
    public static AppConfigInfo getLocationInfo() {
        AppConfigInfo locationInfo = null;
        try {
            String str = prefs.getString(KEY_TECENT_LOCATION_INFO, "");
            locationInfo = JsonUtil.getGson().fromJson(str, new TypeToken<AppConfigInfo>() {
            }.getType());
        } catch (Exception e) {
        }
        return locationInfo;
    }

    public static final String KEY_WELFARE_REWARD_ADVIDEO_NUMBER = "KEY_WELFARE_REWARD_ADVIDEO_NUMBER";

    private static final String KEY_WELFARE_REWARD_ADVIDEO_DATE = "key_welfare_look_reward_ad_date";

    /**
     * Daily allowance. The ceiling is the server config value D01, raised to at least 1. On the
     * first call of a day, when the stored yyyy-MM-dd differs from today, it stores the ceiling as
     * the count and today's date and returns the ceiling. Later that day it returns whatever
     * setWelfareRewardAdNumber last stored. Example: D01 = 0 gives a ceiling of 1; D01 = 5 with 2
     * stored today returns 2.
     */
    public static int getWelfareRewardAdNumber() {

        int maxAdvNumber = Math.max(1, AppPreferences.getServerConfig().getD01());
        try {
            String lastTime = prefs.getString(KEY_WELFARE_REWARD_ADVIDEO_DATE, "");
            String nowTime = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            if (nowTime.equals(lastTime)) {
                // The default is used only if the count key has gone while the date key stayed.
                return prefs.getInt(KEY_WELFARE_REWARD_ADVIDEO_NUMBER, maxAdvNumber);
            } else {
                setWelfareRewardAdNumber(maxAdvNumber);
                prefs.edit().putString(KEY_WELFARE_REWARD_ADVIDEO_DATE, nowTime).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return maxAdvNumber;
    }

    public static void setWelfareRewardAdNumber(int number) {
        try {
            prefs.edit().putInt(KEY_WELFARE_REWARD_ADVIDEO_NUMBER, number).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static final String KEY_READ_TIME_CURRENT_USER_ID = "KEY_READ_TIME_CURRENT_USER_ID";

    public static void setReadTimeCurrentUserId(String userId) {
        prefs.edit().putString(KEY_READ_TIME_CURRENT_USER_ID, userId).commit();
    }

    /**
     * ==================IMEI参数==============
     */
    private final static String IMEI_KEY = "imei_20190703_v1";

    /**
     * Returns null before init or when no value has been stored.
     */
    public static String getImei() {
        if (prefs == null)
            return null;
        return prefs.getString(IMEI_KEY, null);
    }

    public static void setImei(String imei) {
        if (prefs != null) {
            prefs.edit().putString(IMEI_KEY, imei).commit();
        }
    }


    private static final String KEY_REQUEST_SD_WR_PERMISSION = "key_request_sd_wr_permission_20191120_";

    /**
     * 今天是否已经请求过存储权限
     *
     * @return
     */
    public static boolean shouldRequestSdPermission(String key) {
        // Returns true only when the date stored for this key equals today's yyyy-MM-dd, which
        // means markRequestSdPermission was called for this key today. Returns false before init,
        // when never marked, or when marked on an earlier day; for example marked yesterday gives
        // false and marked earlier today gives true.
        if (prefs == null)
            return false;

        String desKey = KEY_REQUEST_SD_WR_PERMISSION + key;
        String tmp_last_day = prefs.getString(desKey, "");
        if (StringUtil.isEmpty(tmp_last_day))
            return false;

        String tmp_today = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        return tmp_today.equals(tmp_last_day);
    }

    /**
     * 标识今天已经请求该权限
     */
    public static void markRequestSdPermission(String key) {
        if (prefs == null)
            return;
        String desKey = KEY_REQUEST_SD_WR_PERMISSION + key;
        String tmp_today = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        prefs.edit().putString(desKey, tmp_today).apply();
    }

    /**
     * 是否同意协议
     */
    private static final String KEY_IS_AGREE_PROTOCOL = "key_is_agree_protocol_20191120";

    /**
     * Returns false before init as well as before consent. setAgreeProtocol skips the write when
     * prefs is null, so consent given before init is not kept.
     */
    public static boolean isAgreeProtocol() {
        if (prefs == null) return false;
        return prefs.getBoolean(KEY_IS_AGREE_PROTOCOL, false);
    }

    public static void setAgreeProtocol(boolean agree) {
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_IS_AGREE_PROTOCOL, agree).apply();
        }
    }

    /**
     * 看视频提示tip弹出的次数
     */
    private static final String KEY_TOAST_FULL_VIDEO_COUNT = "KEY_TOAST_FULL_VIDEO_COUNT_20191106";

    private static final String KEY_TOAST_FULL_VIDEO_COUNT_DATE = "key_toast_full_video_count_date";

    /**
     * Same daily reset as getWelfareRewardAdNumber, but the reset value is 0. The first call on a
     * new day stores count 0 and today's date and returns 0; later calls that day return the
     * stored count. Exceptions also return 0.
     */
    public static int getToastFullVideoCount() {
        int result = 0;
        try {
            String lastTime = prefs.getString(KEY_TOAST_FULL_VIDEO_COUNT_DATE, "");
            String nowTime = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            if (nowTime.equals(lastTime)) {
                return prefs.getInt(KEY_TOAST_FULL_VIDEO_COUNT, 0);
            } else {
                setToastFullVideoCount(0);
                prefs.edit().putString(KEY_TOAST_FULL_VIDEO_COUNT_DATE, nowTime).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void setToastFullVideoCount(int count) {
        try {
            if (prefs != null) {
                prefs.edit().putInt(KEY_TOAST_FULL_VIDEO_COUNT, count).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 是否领取
     */
    private static final String KEY_IS_LING_QU = "key_is_ling_qu_20200303";

    public static boolean isLingQu() {
        if (prefs == null) return false;
        return prefs.getBoolean(KEY_IS_LING_QU, false);
    }

    public static void markLingQu() {
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_IS_LING_QU, true).apply();
        }
    }


    /**
     * 保存年卡到期时间
     */
    private static final String KEY_YEAR_CARD_EXPIRE_TIME = "year_card_";

    /**
     * The key is "year_card_" + the current user id from SupperApplication, so each account keeps
     * its own expiry. Does nothing before init or when there is no user id.
     */
    public static void setYearCardExpire(long time) {
        if (prefs == null) {
            return;
        }
        String userId = SupperApplication.getUserID();
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        try {
            String key = KEY_YEAR_CARD_EXPIRE_TIME + userId;
            prefs.edit().putLong(key, time).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 when there is no user id, nothing is stored, or reading fails; a null prefs falls
     * into that last case through the catch.
     */
    public static long getYearCardExpire() {
        String userId = SupperApplication.getUserID();
        if (StringUtil.isEmpty(userId)) {
            return 0;
        }
        long result = 0L;
        try {
            String key = KEY_YEAR_CARD_EXPIRE_TIME + userId;
            result = prefs.getLong(key, 0L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 根据偏好编号返回偏好标识
     */
    public static String getHobbyTag(int i) {
        // Values of 0 or less are treated as 1 and so map to "hobby_boy". The values 1, 2, 3 and
        // 22 have their own tags. Any other value, for example 5, gets "hobby_none", the same as
        // 3.
        if(i<=0){
            i=1;
        }
        if (i == 1) return "hobby_boy";
        if (i == 2) return "hobby_girl";
        if (i == 3) return "hobby_none";
        if (i == 22) return "hobby_publishing";
        return "hobby_none";
    }


}
