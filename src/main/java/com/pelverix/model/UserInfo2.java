/*
 * User record stored by ORMLite in table _user, also used as a list item, with static helpers
 * about free-reading entitlement. The static methods read the saved user from AppPreferences and
 * the time from SettingService. hasGlobalFree is true for a live year card or before the new-user
 * expiry, which getNewUserExpireTime parses from the emailAddress column. getFreeTimeOnGlobalFree
 * splits the distance to that expiry into days, hours and minutes. Instance methods derive status
 * from raw string columns: the temporary-account role, the coupon balance held in extra1, a
 * sign-in source label and a 48-hour age check.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import commonutil.DateUtil2;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.Locale;

/**
 * 用户实体
 */
@DatabaseTable(tableName = "_user")
public class UserInfo2 extends FriendIcon implements ListItem, Serializable {


    /**
     * Always returns false.
     */
    public static boolean need_tips_for_global_free() {
        return false;
    }

    /**
     * 获取还有多少天、时、分
     *
     * @return
     */
    public static String getFreeTimeOnGlobalFree() {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // If there is no saved user, the result is "", and getTextOnGlobalFree passes that through
        // without its prefix.
        if (userInfo2 == null)
            return "";
        long expireTime = userInfo2.getNewUserExpireTime();
        long nowTime = SettingService.currentTimeMillis();
        // The absolute difference drops the sign, so the same text comes out whether the expiry
        // lies ahead of now or behind it.
        long limitTime = Math.abs(expireTime - nowTime);
        // These are milliseconds per day, hour and minute (86,400,000, 3,600,000 and 60,000), and
        // each fits in int before widening.
        long dataSeconds = 1000 * 3600 * 24;
        long hourSeconds = 1000 * 3600;
        long minuteSeconds = 60 * 1000;
        // A gap of 90,061,000 ms gives 1 day, a 3,661,000 remainder, which is 1 hour, and a 61,000
        // remainder, which is 1 minute, so the text reads 还剩1天1时1分; leftover seconds are dropped.
        long dataTime = limitTime / dataSeconds;
        long hourTime = (limitTime % dataSeconds) / hourSeconds;
        long minuteTime = (limitTime % hourSeconds) / minuteSeconds;
        // A fixed locale keeps number formatting independent of the device locale.
        return String.format(Locale.CHINA, "还剩%d天%d时%d分", dataTime, hourTime, minuteTime);
    }


    public static String getTextOnGlobalFree() {
        String time = getFreeTimeOnGlobalFree();
        // An empty time means there is no saved user, and it is returned as is so that nothing is
        // shown.
        if (StringUtil.isEmpty(time)) {
            return time;
        }
        return "全场免费 " + time;
    }

    /**
     * 是否处于当前的全免时间内
     *
     * @return
     */
    public static boolean hasGlobalFree() {
        // A live year card counts as global free before the new-user expiry is looked at.
        if (UserInfo2.isYearCard()) {
            return true;
        }
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // A missing saved user means no free access, unless the year card already returned true.
        if (userInfo2 == null)
            return false;
        long expireTime = userInfo2.getNewUserExpireTime();
        long nowTime = SettingService.currentTimeMillis();
        // An expiry of 0 (unset or unparsable) makes this false for any positive current time.
        return nowTime <= expireTime;
    }

    /**
     * The card is trusted only when the device clock is within one hour of
     * SettingService.getLastUpdateMillis; after that it is live while its expiry in AppPreferences
     * is at or after now.
     */
    public static boolean isYearCard() {
        long time = System.currentTimeMillis();
        try {
            long serviceTime = SettingService.getLastUpdateMillis();
            long absTime = Math.abs(time - serviceTime);
            // The limit is 3,600,000 ms, so a 90-minute gap (5,400,000) returns false even if the
            // card has not expired.
            if (absTime >= 60 * 60 * 1000) {
                return false;
            }
            long cardTime = AppPreferences.getYearCardExpire();
            long diffTime = cardTime - time;
            return diffTime >= 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static final long serialVersionUID = 1L;

    /**
     * 用户id
     */
    @DatabaseField(columnName = "userID", id = true)
    private String userID;
    /**
     * 用户昵称
     */
    @DatabaseField(columnName = "nickName")
    private String nickName;
    /**
     * 用户头像
     */
    @DatabaseField(columnName = "userIconURL")
    private String userIconURL;

    /**
     * 用户注册时间
     */
    @DatabaseField(columnName = "createdDate")
    private String createdDate;
    /**
     * 值为"true"时表示新用户
     */
    @DatabaseField(columnName = "firstName")
    private String firstName;
    /**
     * 新用户到期时间(yyyy-MM-dd HH:mm:ss)
     */
    @DatabaseField(columnName = "emailAddress")
    private String emailAddress;

    /**
     * The login state is stored as text and defaults to "false".
     */
    @DatabaseField(columnName = "IsLogin")
    private String IsLogin = "false";

    /**
     * 用户角色id，04或4表示临时帐号
     */
    @DatabaseField(columnName = "userRoleID")
    private String userRoleID;
    /**
     * 用户类别
     */
    @DatabaseField(columnName = "userType")
    private String userType;
    @DatabaseField(columnName = "userIntro")
    private String userIntro;
    /**
     * 用户性别
     */
    @DatabaseField(columnName = "gender")
    private String gender;

    @DatabaseField(columnName = "userlevelname")
    private String userlevelname;
    @DatabaseField(columnName = "isInstantMessageUser")
    private boolean isInstantMessageUser = false;

    private String IsSuccess = "";
    /**
     * 现在时间
     */
    @DatabaseField(columnName = "timeNow")
    private String timeNow;
    /**
     * 登录入口
     */
    @DatabaseField(columnName = "platform")
    private String platform = "solnevik";
    /**
     * 安卓金币数量
     */
    @DatabaseField(columnName = "AndroidGoldNum")
    private float AndroidGoldNum;
    /**
     * Text column read through getLgaxy inside isTempUser.
     */
    @DatabaseField(columnName = "lgaxy")
    private String lgaxy;
    @DatabaseField(columnName = "isSubscriber")
    private String isSubscriber;

    /**
     * 借用该字段存储优惠券余额
     */
    @DatabaseField(columnName = "extra1")
    private String extra1;
    @DatabaseField(columnName = "extra2")
    private String extra2;
    /**
     * 电话号码
     */
    @DatabaseField(columnName = "tel")
    private String tel;
    /**
     * 是否完成充值
     */
    private boolean isRecharge;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserIconURL() {
        return userIconURL;
    }

    public void setUserIconURL(String userIconURL) {
        this.userIconURL = userIconURL;
    }


    /**
     * @param createdDate the createdDate to set
     */
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }


    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }


    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }


    public String getUserRoleID() {
        return userRoleID;
    }

    public void setUserRoleID(String userRoleID) {
        this.userRoleID = userRoleID;
    }

    public String getIsSubscriber() {
        return isSubscriber;
    }

    public void setIsSubscriber(String isSubscriber) {
        this.isSubscriber = isSubscriber;
    }


    public void setUserlevelname(String userlevelname) {
        this.userlevelname = userlevelname;
    }

    public void setInstantMessageUser(boolean isInstantMessageUser) {
        this.isInstantMessageUser = isInstantMessageUser;
    }

    public void setTimeNow(String timeNow) {
        this.timeNow = timeNow;
    }

    public String getLgaxy() {
        return lgaxy;
    }

    public void setLgaxy(String lgaxy) {
        this.lgaxy = lgaxy;
    }


    public float getAndroidGoldNum() {
        return AndroidGoldNum;
    }

    public void setAndroidGoldNum(float androidGoldNum) {
        AndroidGoldNum = androidGoldNum;
    }


    public String getExtra1() {
        return extra1;
    }


    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }


    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * 判断用户是否是临时帐号
     *
     * @return
     */
    public boolean isTempUser() {
        // Role "04" or "4" returns true, and a null role fails both comparisons.
        if (("04".equals(userRoleID) || "4".equalsIgnoreCase(userRoleID))) {
            return true;
        }

        if (StringUtil.isNotEmpty(tel)) {
            return false;
        }

        if (StringUtil.isNotEmpty(getLgaxy())) {
            return false;
        }


        return false;
    }

    /**
     * Same role test that makes isTempUser return true, without its later checks.
     */
    public boolean isReallyTempUser(){
        return ("04".equals(userRoleID) || "4".equalsIgnoreCase(userRoleID));
    }



    public String getTempNickNameBy() {
        String nickName = getNickName();
        // Temporary accounts get a fixed label in place of their stored nickname.
        if (isTempUser())
            nickName = "临时账户";
        return nickName;
    }

    public String getIsSuccess() {
        return IsSuccess;
    }


    public void setIsSuccess(String isSuccess) {
        IsSuccess = isSuccess;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }


    public String getUserIntro() {
        return userIntro;
    }

    public void setUserIntro(String userIntro) {
        this.userIntro = userIntro;
    }


    /**
     * 获取优惠券余额
     *
     * @return
     */
    public int getCoupon() {
        // Empty extra1 gives 0, and so does non-integer text such as "3.5", through the catch
        // below.
        if (StringUtil.isEmpty(extra1)) {
            return 0;
        }
        int count = 0;
        try {
            count = Integer.parseInt(extra1);
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }


    public boolean isNewUser() {
        String firstName = getFirstName();
        // Only the text "true" marks a new user, ignoring case and surrounding spaces; " TRUE "
        // counts and "1" does not.
        return StringUtil.isNotEmpty(firstName) && "true".equalsIgnoreCase(firstName.trim());
    }


    /**
     * The checks run in a fixed order: an empty platform wins over a temporary role, and "phone"
     * wins over user-id suffixes. A user id ending in "weixin" is labelled 微信 even when the
     * platform is "sina". The default platform "solnevik" maps to 账号密码, and anything unmatched
     * gives "unknown".
     */
    public String getPlatformText() {
        if (StringUtil.isEmpty(platform)) {
            return "empty";
        }
        if (isTempUser()) {
            return "临时用户";
        }
        String userId = getUserID();
        if ("phone".equalsIgnoreCase(platform)) {
            return "手机号";
        }
        if ((userId != null && userId.endsWith("weixin")) || "weixin".equalsIgnoreCase(platform)) {
            return "微信";
        }

        if ((userId != null && userId.endsWith("sina")) || "sina".equalsIgnoreCase(platform)) {
            return "新浪";
        }

        if ("qq".equalsIgnoreCase(platform)) {
            return "QQ";
        }

        if ("solnevik".equalsIgnoreCase(platform)) {
            return "账号密码";
        }

        return "unknown";
    }

    /***
     * 新用户到期时间,未设置或解析失败时返回0
     * @return
     */
    public long getNewUserExpireTime() {
        try {
            if (StringUtil.isEmpty(emailAddress)) {
                return 0;
            }
            long millons = DateUtil2.getMillonsByDateStr(emailAddress, "yyyy-MM-dd HH:mm:ss");
            return millons;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 设置用户类别
     *
     * @param userType
     */
    public void setUserType(String userType) {
        this.userType = userType;
    }


    /**
     * 判断是否是高于48小时的用户
     *
     * @return
     */
    public boolean isGt48Hours() {
        // Adds 48 hours (172,800,000 ms) to the creation time and becomes true once now reaches
        // that point; an account created at 2 pm on day 1 turns true at 2 pm on day 3.
        long nowTime = System.currentTimeMillis();
        long createdTime = 0;
        try {
            createdTime = DateUtil2.getMillonsByDateStr(createdDate,
                    "yyyy-MM-dd HH:mm:ss");
            createdTime += 1000 * 60 * 60 * 48;
        } catch (Exception e) {
            e.printStackTrace();
            // After a parse failure createdTime is 0, and the createdTime > 0 test then makes the
            // result false.
            createdTime = 0;
        }
        return nowTime >= createdTime && createdTime > 0;

    }

    public boolean isRecharge() {
        return isRecharge;
    }

    public void setRecharge(boolean recharge) {
        isRecharge = recharge;
    }


}
