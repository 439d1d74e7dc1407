/*
 * Runs a weekly check-in feature. It loads this week's check-in records from the server and works
 * out how many earlier days are still unchecked and what making them up costs. It also sends
 * today's check-in, make-up and prize-draw requests as background tasks. Each success handler
 * updates the shared counters (signedDays, repairCount, coupon, bean, vip, signedToday).
 * refreshState then picks a SignState, rebinds the three view helpers, and the SignCallback
 * listener hears of results and errors. Week positions count Monday as 1 through Sunday as 7, and
 * both date formats work in GMT+8.
 */
package app.sign;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;

import app.api.ConfigManager;
import app.bookmodel.BookSummary;
import app.data.UrlInfo;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.RewardInfo;
import com.pelverix.model.PunchPrize;
import com.pelverix.model.PunchWeekInfo;
import com.pelverix.model.ResultWrapper;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipMembership;
import com.pelverix.model.SignDetail;
import com.pelverix.service.SettingService;
import com.pelverix.task.GetAwardRecommendConfigTask;
import com.pelverix.task.LoadPunchPrizeTask;
import com.pelverix.task.LoadPunchWeekInfoTask;
import com.pelverix.task.PostPunchTodayTask;
import com.pelverix.task.RepairPunchTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 签到模块总管
 * 负责统筹所有签到行为
 */
public class SignPresenter {

    /**
     * Context for every task, toast, view helper and event report this class starts; it is fixed
     * in the constructor.
     */
    private Activity activity = null;
    /** 用于解析yyyy-MM-dd格式的日期 */
    private final SimpleDateFormat dashDateFormat;
    /** 用于解析yyyy.MM.dd格式的日期 */
    private final SimpleDateFormat dotDateFormat;
    /** 请求时间：格式yyyy-MM-dd */
    private String requestDate;

    private final int kindFirst = 0;
    private final int kindSecond = 1;
    private final int kindThird = 2;
    /** 当前日期在一周中的下标（Calendar.DAY_OF_WEEK） */
    public static int todayIndex = 2;
    /** 当前所在的页面 */
    protected PageType currentPage = PageType.BOOK_SHELF;
    /** 当前的签到状态 */
    private SignState state = SignState.SIGNING;
    /** 已签到天数 */
    private int signedDays;
    /** 补签数目 */
    private int repairCount;
    /** 奖券数目 */
    private int coupon;
    /** 金币数目 */
    private int bean;
    /** 补签每天的金币价格 */
    private int repairPrice = 25;
    /** VIP结束时间 */
    private String endDate;
    /** SignInfoView的UI辅助管理者 */
    private SignInfoView signHelper;
    /** SignAwardView的UI辅助管理者 */
    private SignAwardView repairHelper;
    /** SignRepairView的UI辅助管理者 */
    private SignRepairView balanceHelper;
    /** 用于回调的监听器 */
    private SignCallback listener;
    /**
     * Prize text shown once the state turns to SHARE. Week-info or prize loading fills it, and
     * resetState sets it to an empty string.
     */
    private String prizeName;
    /** 是否在vip免费期间 */
    private boolean vipFreeTime = false;
    /** 当天是否签到 */
    private boolean signedToday = false;
    /**
     * Reported as "vip" to the views. It changes the make-up price in getRepairGold2, a week-info
     * record with a VIP flag can set it, and repairSign sets it to true.
     */
    private boolean vip = false;
    /**
     * 签到推荐位匹配信息
     */
    private List<BookSummary> awardConfigs;

    /**
     * The order matters. The formats get their GMT+8 zone before requestDate is formatted, and the
     * helpers exist before loadSignData runs, because loadWeekInfo calls signHelper.showLoading
     * and refreshState binds all three helpers.
     */
    private SignPresenter(Activity activity) {
        //初始化日期格式化工具
        this.activity = activity;
        this.dashDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        this.dotDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        this.dashDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        this.dotDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        //初始化补签价格
        int repairGold=AppPreferences.getUmengConfig().getRepairGold();
        // A configured make-up price is used only when it is positive; zero or a negative value
        // keeps the default of 25.
        this.repairPrice =repairGold>0?repairGold:repairPrice;
        //初始化当天的请求日期
        this.requestDate = dashDateFormat.format(new Date(System.currentTimeMillis()));
        //初始化VIP状态
        VipMembership vipInfo = AppPreferences.getVipInfo();
        // A positive free-time value sets vipFreeTime and clears vip. Every other case sets vip,
        // including when no VIP info is stored.
        if (vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            this.vip = false;
            this.vipFreeTime = true;
        } else {
            this.vip = true;
            this.vipFreeTime = false;
        }
        //初始化UI
        this.signHelper = SignInfoView.create(activity);
        this.repairHelper = SignAwardView.create(activity);
        this.balanceHelper = SignRepairView.create(activity);
        // Passing false shows the loading view on the first load. The recommendation config is
        // fetched at the same time, and its result lands in awardConfigs whenever that task
        // succeeds.
        this.loadSignData(false);
        this.loadAwardConfig(activity);

    }

    public void setCurrentPage(PageType newPage) {
        currentPage = newPage;
    }

    public static SignPresenter newInstance(Activity activity) {
        return new SignPresenter(activity);
    }

    /**
     * 设置回调监听器
     *
     * @param listener 监听器实例
     */
    public void setListener(SignCallback listener) {
        this.listener = listener;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public SignInfoView getSignHelper() {
        // Falls back to a new view rather than null, though that fallback is not stored in the
        // field.
        return signHelper != null ? signHelper : SignInfoView.create(activity);
    }

    public SignAwardView getRepairHelper() {
        return repairHelper != null ? repairHelper : SignAwardView.create(activity);
    }

    public void pauseRepairHelper() {
        if (repairHelper != null) {
            repairHelper.show();
        }
    }

    public void resumeRepairHelper() {
        if (repairHelper != null) {
            repairHelper.hide();
        }
    }

    public SignRepairView getBalanceHelper() {
        return balanceHelper != null ? balanceHelper : SignRepairView.create(activity);
    }

    public void refreshBalanceHelper() {
        if (balanceHelper != null) {
            balanceHelper.hide();
        }
    }

    public SignState getState() {
        return state;
    }

    /**
     * @return 获取签到的奖券数
     */
    public int getCoupon() {
        return coupon;
    }

    public boolean isVip() {
        return vip;
    }

    /**
     * @return 获取本周已签到的天数
     */
    public int getSignedDays() {
        return signedDays;
    }

    /**
     * @return 获取需要补签的天数
     */
    public int getRepairCount() {
        return repairCount;
    }

    /**
     * @return 获取将要补签所需的金币数
     */
    public int getRepairGold2() {
        // Multiplies days by the per-day price, for example 3 days at 25 gives 75. A negative
        // product ends in IllegalStateException rather than being returned.
        int g = repairCount * repairPrice;
        if (g < 0) {//如果结果小于0，说明业务逻辑有误
            throw new IllegalStateException("Repair total gold number of less than 0.");
        }
        // When vip is false and something is owed, one day's price is taken off, so 75 becomes 50.
        // With 1 day at 25, the result becomes 0.
        if (!vip && g > 0) {
            g -= repairPrice;
        }
        return g;
    }

    /**
     * @return 获取奖品名称
     */
    public String getPrizeName() {
        return prizeName;
    }

    private SignPresenter self() {
        return this;
    }

    private void notifyError(SignErrorCode code, Exception e) {
        if (listener != null) {
            listener.onSignError(code, e);
        }
    }

    public void stopRepairHelper() {
        if (repairHelper != null) {
            repairHelper.reload();
        }
    }

    /**
     * 重置签到状态
     */
    public void resetState() {
        // Reads the VIP info again with the same rule as the constructor, clears every counter and
        // the prize and end-date text, and then reloads. Passing true keeps the loading view
        // hidden.
        VipMembership vipInfo = AppPreferences.getVipInfo();
        if (vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            this.vip = false;
            this.vipFreeTime = true;
        } else {
            this.vip = true;
            this.vipFreeTime = false;
        }
        this.state = SignState.SIGNING;
        this.signedToday = false;
        this.signedDays = 0;
        this.repairCount = 0;
        this.coupon = 0;
        this.bean = 0;
        this.prizeName = "";
        this.endDate = "";
        loadSignData(true);
    }

    /**
     * 加载签到的初始数据。如果没有登录，则先进行后台登录，再加载签到
     *
     * @param reload 为true时不显示加载状态
     */
    public void loadSignData(final boolean reload) {
        UserInfo userInfo = AppPreferences.getUserInfo();
        // With no stored user or an empty user ID, a background login runs first. The week load
        // sits in onFinally, so it starts whether or not the login succeeds.
        if (userInfo == null || StringUtil.isEmpty(userInfo.getUserID())) {//如果为空的情况
            new UserLoginTask(activity, "", "", "loadSignData") {
                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    loadWeekInfo(reload);
                }

                @Override
                protected boolean isOpened() {
                    return false;
                }
            }.execute();
        } else {
            loadWeekInfo(reload);
        }
    }

    /**
     * 加载本周的签到数据
     */
    public void loadWeekInfo(final boolean reload) {
        // Only a first load (reload false) shows the loading view. Reloads update quietly.
        if (!reload) {
            signHelper.showLoading();
        }
        new LoadPunchWeekInfoTask(activity) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                this.handleWeekInfo((ResultWrapper<PunchWeekInfo>) t);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                notifyError(SignErrorCode.ERROR_FOR_SIGN_INFO, e);
                signHelper.showError(self(), e);
            }

            protected void handleWeekInfo(ResultWrapper<PunchWeekInfo> result) throws Exception {
                // Calls the task's own base onSuccess before the result is read.
                super.onSuccess(result);
                if (result == null) {
                    notifyError(SignErrorCode.ERROR_FOR_SIGN_INFO, new InvalidObjectException("Result<PunchWeek> is invalid."));
                    signHelper.showError(self(), null);
                    return;
                }
                PunchWeekInfo data = result.getReturnJSON();
                try {
                    // Server time defines "today", and the device clock is used only if converting
                    // it fails. requestDate then keys the record lookup, the signed-today test,
                    // the stored last-sign date and the prize URL.
                    requestDate = dashDateFormat.format(new Date(result.getSystemTime()));
                } catch (Exception e) {
                    requestDate = dashDateFormat.format(new Date(System.currentTimeMillis()));
                }
                // todayIndex is static, so the newest load in any instance sets the weekday that
                // mapWeekday later turns into a Monday-first position.
                todayIndex = getWeekdayOf(requestDate);
                List<SignDetail> userSigns = data.getSignDetails();
                List<Date> week = buildWeekDates(requestDate);
                // Records are keyed by their date string in the same yyyy-MM-dd form as dateKey.
                // If two records share a date, the later one replaces the earlier.
                HashMap<String, SignDetail> dataMap = new HashMap<>(userSigns.size());
                for (SignDetail sign : userSigns) {
                    dataMap.put(sign.getSignDate(), sign);
                }
                String userID = getUserId();
                int actualIndex = mapWeekday(todayIndex);
                signedToday = false;
                for (int i = 1; i <= 7; i++) {
                    String dateKey = dashDateFormat.format(week.get(i - 1));
                    // Days after today's position are only marked as future and skipped. Past days
                    // and today check for a record and can set vip and signedToday from it.
                    if (i > actualIndex) {
                        SignDetail none = new SignDetail(userID, dateKey, 0);
                        none.setFuture(true);
                        continue;
                    }
                    SignDetail sign;
                    if (dataMap.containsKey(dateKey)) {
                        sign = dataMap.get(dateKey);
                        if (!vip) {
                            vip = sign.isVipSign();
                        }
                        if (requestDate.equals(sign.getSignDate())) {
                            signedToday = true;
                        }
                    } else {
                        sign = new SignDetail(userID, dateKey, 0);
                    }
                    sign.setFuture(false);
                }
                // Counts every record returned, not just those matched to a weekday.
                signedDays = userSigns.size();
                if (signedToday) {
                    // actualIndex minus 1 is the number of days before today. When today is signed
                    // it is counted in signedDays, so it is taken out. On a Thursday (4) with 2
                    // records including today, 3 - 1 = 2 days need making up. Without today's
                    // record and with 2 records, 3 - 2 = 1.
                    repairCount = (actualIndex - 1) - (signedDays - 1);
                } else {
                    repairCount = (actualIndex - 1) - signedDays;
                }
                // More records than earlier days would give a negative count, so it is clamped to
                // zero.
                if (repairCount < 0) {
                    repairCount = 0;
                }
                // A pending lucky draw on the server puts the page into SHARE, which refreshState
                // will not override.
                if (data.isHasSignLuckDraw()) {
                    state = SignState.SHARE;
                    prizeName = data.getPrizeName();
                }
                //赋值签到状态并刷新数据
                data.setSignToday(signedToday);
                data.setTodayDate(requestDate);
                refreshState();
                if (listener != null) {
                    listener.onRecommendUpdated(data, reload);
                }
            }
        }.execute();
    }

    /**
     * 请求服务器为自己进行签到一天的操作
     */
    public void signToday() {
        UserInfo userInfo = AppPreferences.getUserInfo();
        // Temporary users are stopped here with a toast and an ERROR_FOR_SIGNING callback. No
        // request is sent.
        if (userInfo == null||userInfo.isTempUser()) {
            ToastUtil.show(activity, "请先登录！");
            notifyError(SignErrorCode.ERROR_FOR_SIGNING, new InvalidObjectException("User is not logged in."));
            return;
        }
        // trackClick only reports the event. If the network is down it shows a toast and returns,
        // but the request below is still sent.
        trackClick(0);
        new PostPunchTodayTask(activity) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                this.handleReward((RewardInfo) t);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                notifyError(SignErrorCode.ERROR_FOR_SIGNING, e);
            }

            protected void handleReward(RewardInfo t) throws Exception {
                super.onSuccess(t);
                if (t == null) {
                    notifyError(SignErrorCode.ERROR_FOR_SIGNING, new InvalidObjectException("Coupon is invalid."));
                    return;
                }
                setEndDate(t.getEndDate());
                // signedDays is raised locally instead of reloading, so refreshState can move to
                // DRAWER at 7 days or to REPAIR while make-up days remain.
                signedDays++;
                signedToday = true;
                coupon = t.getCoupon();
                bean = t.getBean();
                refreshState();
                if (listener != null) {
                    listener.onAwardReceived(t);
                }
                pauseRepairHelper();
                // Saves today's server date as this user's last check-in date.
                AppPreferences.setSignLastSignDate(getUserId(), requestDate);
            }
        }.execute();
    }

    /**
     * 发起补签请求
     */
    public void repairSign() {
        trackClick(1);
        new RepairPunchTask(activity, null) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                this.handleReward((RewardInfo) t);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                notifyError(SignErrorCode.ERROR_FOR_SIGNING, e);
            }

            protected void handleReward(RewardInfo t) throws Exception {
                super.onSuccess(t);
                if (t == null) {
                    notifyError(SignErrorCode.ERROR_FOR_SIGNING, new InvalidObjectException("Coupon is invalid."));
                    return;
                }
                setEndDate(t.getEndDate());
                // A finished make-up sets vip to true, so later getRepairGold2 calls no longer
                // take off one day's price.
                if (!vip){
                    vip = true;
                }
                int actualIndex = mapWeekday(todayIndex);
                coupon = t.getCoupon();
                bean = t.getBean();
                repairCount = 0;//只要是补签完成，那么补签天数就一定会被清零
                if (signedToday) {
                    // After a make-up every earlier day counts as signed. On Thursday (4) that
                    // gives 4 if today is already signed, or 3 if not.
                    signedDays = actualIndex;
                } else {
                    signedDays = actualIndex - 1;
                }
                refreshState();
                if (listener != null) {
                    listener.onAwardReceived(t);
                }
                // The balance view is hidden only if it is currently on screen.
                if (balanceHelper != null && balanceHelper.isShowing()) {
                    refreshBalanceHelper();
                }
                pauseRepairHelper();
            }
        }.execute();
    }

    /**
     * 发起抽奖请求，已处于分享状态时不再请求
     */
    public void loadPrize() {
        // Once in SHARE a prize has already been drawn or is pending, so no further draw is
        // requested.
        if (state == SignState.SHARE) {
            return;
        }
        trackClick(2);
        new LoadPunchPrizeTask(activity){
            @Override
            protected void onSuccess(Object t) throws Exception {
                this.handlePrize((PunchPrize) t);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                notifyError(SignErrorCode.ERROR_FOR_PRIZE, e);
            }

            protected void handlePrize(PunchPrize t) throws Exception {
                super.onSuccess(t);
                if (t == null) {
                    notifyError(SignErrorCode.ERROR_FOR_PRIZE, new InvalidObjectException("PunchPrize is invalid."));
                    return;
                }
                prizeName = t.getPrizeName();
                // An empty prize name leaves the state unchanged, but the listener still gets the
                // result through onRepairResult.
                if (StringUtil.isNotEmpty(prizeName)) {
                    state = SignState.SHARE;
                    refreshState();
                }
                if (listener != null) {
                    listener.onRepairResult(t);
                }
            }
        }.execute();
    }

    /**
     * 根据当前的签到状态刷新UI视图
     */
    private void refreshState() {
        // SHARE is sticky. Otherwise, signed today with all 7 days gives DRAWER, signed with no
        // days to make up gives SIGNED, signed with days left gives REPAIR, and not signed gives
        // SIGNING.
        if (state != SignState.SHARE) {
            if (signedToday) {
                if (signedDays == 7) {
                    state = SignState.DRAWER;
                } else {
                    if (repairCount == 0) {
                        state = SignState.SIGNED;
                    } else {
                        state = SignState.REPAIR;
                    }
                }
            } else {
                state = SignState.SIGNING;
            }
        }
        // All three helpers must be non-null here. The constructor creates them before any load
        // can reach this point.
        signHelper.bindSignInfo(this);
        repairHelper.bind(this);
        balanceHelper.bind(this);
    }

    public void dispatchEvent(SignEvent event) {
        if (listener != null) {
            listener.onSignEvent(event);
        }
    }

    private void setEndDate(long mills) {
        try {
            // Formats the server's end time as yyyy.MM.dd. If that throws, the request date is
            // used with its dashes swapped for dots.
            endDate = dotDateFormat.format(new Date(mills));
        } catch (Exception e) {
            endDate = requestDate.replaceAll("-", ".");
        }
    }

    /**
     * 销毁补签和签到的UI控件
     */
    public void destroyHelpers() {
        if (repairHelper != null) {
            repairHelper.detach();
        }
        if (balanceHelper != null) {
            balanceHelper.detach();
        }
    }

    public void onActivityResult(int request, int response, Intent data) {
        // Only the request code is used. 999 draws a prize, 998 and 997 refresh the gold balance,
        // 996 reloads the week with the loading view, and other codes do nothing. The response
        // code and intent are ignored.
        switch (request) {
            case 999: {
                loadPrize();
            }
            break;
            case 998:
            case 997: {
                refreshBalance();
            }
            break;
            case 996: {
                loadSignData(false);
            }
            break;
        }
    }

    private void trackClick(int numCase) {
        if (!NetworkUtil.isAvailable(activity)) {
            ToastUtil.show(activity, "网络未链接，请检测");
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        // Codes 0, 1 and 2 match today's check-in, make-up and prize draw. The make-up label
        // includes the current repairCount, and any other code reports an empty map.
        switch (numCase) {
            case 0: {
                map.put("Sign_Click", currentPage.label + "-今日签到");
            }
            break;
            case 1: {
                map.put("Sign_Click", currentPage.label + "-补签" + repairCount + "天");
            }
            break;
            case 2: {
                map.put("Sign_Click", currentPage.label + "-立即抽奖");
            }
            break;
        }
        if (activity != null) {
            DroidUtil.reportEventWithParams(activity, "Sign_Click", map);
        }
    }

    /**
     * 将传入的date的具体日期信息转为对应周的7天数据，并放入集合中
     *
     * @param date 格式yyyy-MM-dd
     * @return 当前周的各个日期
     */
    private List<Date> buildWeekDates(String date) {
        Date today;
        try {
            // If parsing fails, the device clock is used instead.
            today = new Date(DateUtil2.getMillonsByDateStr(date));
        } catch (Exception e) {
            today = new Date(System.currentTimeMillis());
        }
        // Date.getDay gives 0 for Sunday through 6 for Saturday. The result always holds seven
        // days from Monday to Sunday.
        int dayIndex = today.getDay();
        List<Date> ds = new ArrayList<Date>();
        // On Sunday the week is the six days before plus today, that is today minus 6 days up to
        // today.
        if (dayIndex == 0) {
            long time = today.getTime();
            for (int i = 6; i >= 0; i--) {
                Date day = new Date();
                day.setTime(time - (i * 24 * 3600 * 1000));
                ds.add(day);
            }
        } else {
            // Goes back to the previous Sunday and then adds 1 to 7 days. For Wednesday (3) that
            // is today minus 3 days, then Monday at +1 through Sunday at +7. At most 7 days of
            // milliseconds (604,800,000) fits in an int.
            long firstDayTime = today.getTime() - ((dayIndex) * 24 * 3600 * 1000);
            for (int i = 1; i <= 7; i++) {
                Date day = new Date();
                day.setTime(firstDayTime + (i * 24 * 3600 * 1000));
                ds.add(day);
            }
        }
        return ds;
    }

    private int getWeekdayOf(String date) {
        if (StringUtil.isNotEmpty(date)) {
            long now;
            try {
                now = DateUtil2.getMillonsByDateStr(date);
            } catch (Exception e) {
                // An empty or unparsable date falls back to 1, which is Calendar.SUNDAY and maps
                // to week position 7.
                return 1;
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            return c.get(Calendar.DAY_OF_WEEK);
        } else {
            return 1;
        }
    }

    private void refreshBalance() {
        UserInfo userInfo = AppPreferences.getUserInfo();
        String userId = userInfo != null ? userInfo.getUserID() : "";
        // Without a user ID there is nothing to sync, so the submit text is left as it is.
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        if (balanceHelper != null) {
            balanceHelper.setSubmitText("正在刷新...");
        }
        new SyncUserGoldTask(activity, userId, "Signer->refreshBalance()") {
            @Override
            protected void onFinally() throws RuntimeException {
                // The balance view is rebound in onFinally, so it leaves the refreshing text
                // whether the sync succeeds or fails.
                super.onFinally();
                if (balanceHelper != null) {
                    balanceHelper.bind(self());
                }
            }
        }.execute();
    }

    public String getWeekendPrizeUrl() {
        String url;
        StringBuilder sb = new StringBuilder();
        UrlInfo entity = ConfigManager.getUrlInfo();
        // A fixed default page is used when no URL config is available.
        if (entity == null) {
            url = "https://c.reader.example/WebResource/page/weekendPrize/weekendPrize.html?hostsdk=fullscreen";
        } else {
            url = entity.getWeekendLucky();
        }
        // The query is joined with & when the base already has one and with ? otherwise. The
        // device ID, platform, channel and server request date are then appended.
        boolean hasParams = url.contains("?");
        sb.append(url)
                .append(hasParams ? "&" : "?")
                .append("idfa=").append(SettingService.getDeviceID())
                .append("&deviceType=").append("Android")
                .append("&channelID=")
                .append(SupperApplication.getChannelName())
                .append("&requestTime=").append(requestDate);
        return sb.toString();
    }

    public int[] getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = DensityUtil.getDisplay(activity);
        display.getMetrics(dm);
        // Width first, then height, in pixels.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public List<BookSummary> getAwardConfigs() {
        // Null until the recommendation config task succeeds. That task has no error handler, so a
        // failure leaves it null.
        return awardConfigs;
    }

    private void loadAwardConfig(Context context) {
        new GetAwardRecommendConfigTask(context) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                this.handleConfigs((List<BookSummary>) t);
            }

            protected void handleConfigs(List<BookSummary> t) throws Exception {
                super.onSuccess(t);
                awardConfigs = t;
            }
        }.execute();
    }

    public StatRecord buildTrackEvent(ActionType actionType, String target, String parentPage) {
        return buildTrackEventWithParams(actionType, target, parentPage, null);
    }

    public StatRecord buildTrackEventWithParams(ActionType actionType, String target, String parentPage, Object params) {
        StatRecord ret = StatRecord.getNewInstance();
        ret.setPage(PageName.qian_dao.name());
        ret.setParentPage(parentPage);
        if (params != null) {
            // A String is used as-is for the action params, other objects are serialized to JSON
            // with Gson, and null leaves them unset. The page is always the check-in page name.
            if (params instanceof String) {
                ret.setActionParams((String) params);
            } else {
                ret.setActionParams(JsonUtil.getGson().toJson(params));
            }
        }
        ret.setAction(actionType.name());
        ret.setTarget(target);
        return ret;
    }

    private int mapWeekday(int searchResult) {
        // Turns Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) into a Monday-first position. Monday
        // becomes 1 and Sunday becomes 7, so Sunday's value of 1 returns 7.
        switch (searchResult) {
            case Calendar.SUNDAY: {
                return 7;
            }
            case Calendar.MONDAY: {
                return 1;
            }
            case Calendar.TUESDAY: {
                return 2;
            }
            case Calendar.WEDNESDAY: {
                return 3;
            }
            case Calendar.THURSDAY: {
                return 4;
            }
            case Calendar.FRIDAY: {
                return 5;
            }
            case Calendar.SATURDAY: {
                return 6;
            }
        }
        // Any value outside the seven Calendar constants gives 0.
        return 0;
    }

    /**
     * Chosen in refreshState from signedToday, signedDays and repairCount, or set directly to
     * SHARE when a prize exists.
     */
    public static enum SignState {
        SIGNING(0), SIGNED(1), REPAIR(2), DRAWER(3), SHARE(4);
        final int value;

        SignState(int value) {
            this.value = value;
        }
    }

    public static enum PageType {
        BOOK_SHELF(0), TASK_CENTER(1), WELFARE_CENTER(2);
        public final int value;
        public final String label;

        /**
         * The label is chosen from the value passed in and becomes part of the text reported by
         * trackClick.
         */
        PageType(int value) {
            this.value = value;
            switch (value) {
                case 0:
                    this.label = "书架";
                    break;
                case 1:
                    this.label = "任务中心";
                    break;
                case 2:
                    this.label = "福利中心";
                    break;
                default:
                    this.label = "noDesc";
            }
        }
    }

}
