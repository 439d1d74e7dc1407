/*
 * Decides and stores the ad-loading flag in a background task, and separately works out how long
 * the user's ad-free period lasts, with a tip text. loadAdvFlag runs on the background thread,
 * writes the flag through AppPreferences and stamps a shared last-load time. getExpireInfo reads
 * two stored expiry strings, parses the first non-empty one through parseExpireInfo and build, and
 * keeps the answer in static fields for three seconds.
 */
package com.pelverix.task;

import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.pelverix.model.AdTipsInfo;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.RewardConfig;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import ads.AdPosConfig;
import commonutil.DateUtil2;
import commonutil.ErrorUtils;
import commonutil.StringUtil;

public class AdvFlagTask extends BackgroundTask {

    private final static String TAG = AdvFlagTask.class.getSimpleName();

    private final String from;

    /**
     * Reset on every construction of this task, so it holds the time the latest task was created;
     * it is only read for logging.
     */
    private static volatile long appStartTime = 0;
    private static volatile AdTipsInfo cachedExpireInfo = null;
    private static volatile long cacheTime = 0;
    /**
     * Stamped at the end of each loadAdvFlag call, whichever branch ran; stays 0 until the first
     * load.
     */
    private static final AtomicLong lastLoadTime = new AtomicLong(0L);

    public static long getLastLoadTime() {
        return lastLoadTime.get();
    }

    public AdvFlagTask(String from) {
        recordAppStartTime();
        this.from = from;
    }

    protected AdPosConfig loadAdvFlag() throws Exception {
        AdPosConfig adPosConfig=new AdPosConfig();
        VipMembership vipMembership = AppPreferences.getVipInfo();
        // A user counts as VIP only with a stored membership whose free time is positive; a null
        // record means non-VIP.
        boolean isVip = vipMembership != null && vipMembership.getVipFreeTime() > 0;
        // The result starts false and neither branch below changes it, so the value passed to
        // setAdvertGdt is false in both branches.
        adPosConfig.setResult(false);
        if (!DroidUtil.isCompatibilityMode() && !isVip && FeatureFlags.adv_is_opened()) {
            try {
                Logger.e("ADV_LOAD_FLAG", TAG + "->doInBackground(),from=" + from + ",是否关闭广告=" + true);
                AppPreferences.setAdvertGdt(adPosConfig.isResult());
            } catch (Exception e) {
                Logger.e("ADV_LOAD_FLAG", TAG + "->doInBackground(),from=" + from + ",err=" + ErrorUtils.getStackTrace(e));
                e.printStackTrace();
            }
        } else {
            adPosConfig.setResult(false);
            AppPreferences.setAdvertGdt(adPosConfig.isResult());
            Logger.e("ADV_LOAD_FLAG", TAG + "->doInBackground(),from=" + from + ",state=" + false + ",用VIP用户");
        }
        lastLoadTime.set(System.currentTimeMillis());
        return adPosConfig;
    }

    @Override
    protected Object doInBackground() throws Exception {
        return loadAdvFlag();
    }

    public static String getTips2() {
        return getExpireInfo().getTips();
    }

    // 记录应用启动时间
    private static void recordAppStartTime() {
        appStartTime = System.currentTimeMillis();
    }

    /**
     * 计算免广告权益的剩余时间及提示信息，3秒内重复调用时返回缓存结果
     */
    public static AdTipsInfo getExpireInfo() {
        long time = System.currentTimeMillis();
        // Math.abs keeps the cache valid for three seconds on either side of cacheTime; e.g.
        // cached at 10,000 ms, a call at 12,500 ms returns the same object.
        if (cachedExpireInfo != null && Math.abs(time - cacheTime) <= 3000) {
            return cachedExpireInfo;
        }
        String time1 = AppPreferences.getNoAdvExpireTime();
        String time2 = AppPreferences.getNoAdvExpireTimeByLookVideo();
        Logger.e(TAG, "expireTime=" + time1 + ",expireTimeByLookVideo=" + time2);
        AdTipsInfo result = null;
        // The general expiry string wins over the video-reward one, which is only parsed when the
        // first is empty; fromType records the source used (1 or 2, or 0 for neither).
        if (StringUtil.isNotEmpty(time1)) {
            result = parseExpireInfo(time1, 1);
            result.setFromType(1);
        } else if (StringUtil.isNotEmpty(time2)) {
            result = parseExpireInfo(time2, 2);
            result.setFromType(2);
        }
        if (result == null) {
            result = new AdTipsInfo();
            result.setTips("");
            result.setNeedShowAdv(true);
            result.setFromType(0);
        }
        String curTimeStr = DateUtil2.formatDate(time, "yyyy-MM-dd HH:mm:ss");
        String appStartTimeStr = DateUtil2.formatDate(appStartTime, "yyyy-MM-dd HH:mm:ss");
        Logger.e(TAG, "curTime=" + curTimeStr + ",appStartTime=" + appStartTimeStr + ",expireTimeByLookVideo=" + time2 + ",ati.showAdv=" + result.isNeedShowAdv() + ",ati.tips=" + result.getTips());
        cachedExpireInfo = result;
        cacheTime = time;
        return result;
    }

    /**
     * 格式化剩余天数
     */
    private static String formatRemainDays(long time1, long time2) {
        // An expiry at or before the current time yields empty tips.
        if (time2 >= time1) {
            return "";
        }
        try {
            long l1 = Math.abs(time1 - time2);
            // Whole days rounded down: 2.5 days left (216,000,000 ms) gives 2; 5 hours left gives
            // 0, which falls through to the under-one-day text with the fixed count 1.
            long days = l1 / 1000 / 60 / 60 / 24;
            if (days > 0) {
                return String.format(Locale.CHINA, "免广告特权还剩%d天", days);
            }
            return String.format(Locale.CHINA, "免广告特权不足%d天", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 解析过期时间，得到提示文字及是否需要显示广告
     */
    private static AdTipsInfo parseExpireInfo(String expireTime, int fromType) {
        String tips = "";
        boolean needShowAdv = true;
        try {
            String year = null;
            if (expireTime.length() > 4) {
                year = expireTime.substring(0, 4);
            }
            if (year != null) {
                int parseInt = Integer.valueOf(year);
                // A year of 2048 or later counts as a permanent ad-free grant; e.g. "2050-01-01
                // 00:00:00" returns needShowAdv false without parsing the full date.
                if (parseInt >= 2048) {
                    tips = "永久免广告中";
                    return build(tips, false);
                }
            }
            long expire_time = DateUtil2.getMillonsByDateStr(expireTime, "yyyy-MM-dd HH:mm:ss");
            long timeMillis = System.currentTimeMillis();
            // Ads are shown only once the current time is past the expiry; an exception before
            // this line leaves the default true with empty tips.
            needShowAdv = timeMillis > expire_time;
            // Video-reward grants show a minutes-based text from the reward config while active
            // and empty tips once expired; other grants show remaining days.
            if (fromType == 2) {
                if (needShowAdv) {
                    return build(tips, needShowAdv);
                }
                RewardConfig rewardConfig = AppPreferences.getReadConfig();
                tips = String.format(Locale.getDefault(), "正在享受%d分钟免广告特权", rewardConfig.getAdMinutes());
            } else {
                tips = formatRemainDays(expire_time, timeMillis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return build(tips, needShowAdv);
    }

    private static AdTipsInfo build(String tips, boolean needShowAdv) {
        AdTipsInfo result = new AdTipsInfo();
        result.setTips(tips);
        result.setNeedShowAdv(needShowAdv);
        return result;
    }
}
