/*
 * Drives the app's launch screen. It shows a consent panel, asks once for runtime permissions and,
 * on the first load, waits for a promotion lookup. It then shows either an ad SDK splash or a
 * configured splash image before moving on to the main screen or the preference chooser. Control
 * passes from onCreate to onAgreePermission, then through startRequestPermission3 and the
 * permission callbacks to initViews2, proceedToNextStep, showRandomImage2 and showAdvert2, and the
 * ad and splash paths end in jumpToNext. A weakly held GuideHandler runs the countdown, a
 * 15-second watchdog and delayed steps on the main thread. The canJump flag and the jumped,
 * viewsInitialized and nextStepState atomics let each stage finish once even when timers and
 * callbacks race to end it.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ads.AdvConfigs;
import ads.RemarkRequest;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.notch.NotchHelper;
import app.stats.StatUploader;
import app.stats.TimedCode;

import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adt.AdvProxyByKaiPin;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.common.ColorLinkSpan;
import com.pelverix.model.AppConfig;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.ScreenInfo;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookHobbySelectAddTask;
import com.pelverix.task.LoadSplashBitmapTask;
import com.pelverix.task.UploadReadStatusRunnable;
import com.pelverix.task.init.ImeiUploadTask;
import com.pelverix.task.init.InitUmengStatTask;
import com.pelverix.task.init.PromotionBookTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ViewAnimations;
import com.umeng.socialize.UMShareAPI;
import com.yq.adt.ADCallback;
import com.yq.adt.Adv_Type;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * APP启动加载页面 如果有开屏广告 则根据概率展示开屏广告
 *
 */
public class GuideActivity extends Activity implements View.OnClickListener, ADCallback, EasyPermissions.PermissionCallbacks {

    /**
     * Static, so every instance shares it. startRequestPermission3 and onPermissionsDenied refill
     * it with the permissions still to ask for, and onActivityResult reads it when the settings
     * screen returns.
     */
    private static final List<String> pendingPermissions =new ArrayList<String>();

    /**
     * True on Android Q and later, where the static block leaves the array empty. With an empty
     * array, startRequestPermission3 finds nothing to request and goes straight to initViews2.
     */
    public static boolean isPermissionListEmpty(){
        return GuideActivity.requiredPermissions == null || GuideActivity.requiredPermissions.length == 0;
    }

    public static String[] requiredPermissions;
    static{
        // On Q and later no runtime permission is requested. Below Q the phone-state and
        // external-storage permissions are required, and permissionNames numbers them in this
        // order.
        if(ActivityHelper.isAtLeastQ()){
            requiredPermissions=new String[0];
        }else{
            requiredPermissions=new String[2];
            requiredPermissions[0] = "android.permission.READ_PHONE_STATE";
            requiredPermissions[1]="android.permission.WRITE_EXTERNAL_STORAGE";
        }
    }


    /**
     * Plain launch. With no isBackground extra, onCreate records an icon-launch stat and
     * jumpToNext opens the next screen instead of only finishing.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, GuideActivity.class);
    }

    /**
     * isBackground=true marks a return to the foreground. onCreate then skips the icon-launch
     * stat, resolveEntrySource reports 后台进入前台 unless the launch came from a push, and jumpToNext
     * only finishes this activity.
     */
    public static Intent getIntentWithBackground(Context context, boolean isBackground) {
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra("isBackground", isBackground);
        return intent;
    }

    //开屏页面是否已展示（控制超时计时消息）
    private boolean splashEnabled = false;
    private ImageView splashImage;
    private TextView tvAD, timeSkipText;
    private GuideHandler handler = null;
    /**
     * Static and volatile, so they are shared by every instance. The splash config and bitmap are
     * written by the LoadSplashBitmapTask callback and read by the handler and the stats code.
     * onDestroy recycles and clears the bitmap but leaves the config.
     */
    private static volatile ScreenInfo splashConfig = null;
    private static volatile Bitmap splashBitmap = null;
    /**
     * Stays 0 until execNextStep2 first runs, then becomes 1. Whichever of the promotion task and
     * the 95599 timeout arrives first advances the flow, and recordPromotionResult applies a hobby
     * tag only while this is still 0.
     */
    private final AtomicInteger nextStepState = new AtomicInteger(0);
    /**
     * Set by the first initViews2 call. Later calls from other permission callbacks return early,
     * so the first-load task and proceedToNextStep start at most once per instance.
     */
    private final AtomicBoolean viewsInitialized = new AtomicBoolean(false);
    private Adv_Type advType = Adv_Type.none;
    private volatile boolean destroyed = false;
    /**
     * Seconds left on the skip label. startSkipCountdown sets it to a value in 1..10, and each
     * 0x0FFF2 message takes one off until it reaches 0.
     */
    private final AtomicInteger skipCountdown = new AtomicInteger(3);
    /**
     * Gate checked by jumpToNext. The first accepted jump and a non-download ad click in
     * handleLazyClick clear it. onResume, the download case and the 15-second watchdog set it
     * again.
     */
    private boolean canJump=true;
    /**
     * Becomes true on the first accepted jump and is never reset, so a later ad dismissal callback
     * does nothing.
     */
    private final AtomicBoolean jumped=new AtomicBoolean(false);

    /**
     * Request code passed to EasyPermissions. onPermissionsDenied runs its retry filter only for
     * results carrying this code.
     */
    private final int permissionRequestCode=6568;
    View bottomLayout;
    ViewGroup adContainer;
    private AdvProxyByKaiPin advProxy;
    PresentModel presentModel;
    /**
     * A missing model counts as not full screen. Otherwise every size value except 半屏 (compared
     * ignoring case) counts as full screen, including a null value. Example: "半屏" gives false, so
     * onAdPresent keeps the bottom layout visible.
     */
    private boolean isFullScreen(PresentModel pm){
        if(pm==null) return false;
        String kv=pm.get("KP_AD_SIZE_TYPE_KEY");
        return !"半屏".equalsIgnoreCase(kv);
    }
    @Override
    public void onAdPresent(PresentModel pm) {
        // The SDK may call back off the main thread, so the model is stored here and all view work
        // is posted with runOnUiThread.
        presentModel = pm;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // advProxy is created only in showAdvert2 when the SDK path is taken. A callback
                // arriving without it is logged and dropped.
                if (advProxy == null) {
                    Logger.e("GuideActivity", "onADPresent(),adr is null");
                    return;
                }
                // advType is read from the proxy, which reports the network that actually filled
                // the slot. The stats and the skip-label rules that follow depend on it.
                advType = advProxy.getAdvType();
                adContainer.setVisibility(View.VISIBLE);
                // A full-screen ad covers the bottom layout, so the layout is hidden; a
                // half-screen ad leaves room for it.
                if (isFullScreen(pm)) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                fullScreenCallback.onAdPresent(pm);
            }
        });
    }

    @Override
    public void onAdFailed(final FailModel fm) {
        // The forwarded handling is posted to the main thread because it changes adContainer and
        // posts to the handler.
        Logger.e("GuideActivity", "onAdFailed(),msg=" + fm.toFullMsg());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (advProxy == null) return;
                advType = advProxy.getAdvType();
                Logger.e("GuideActivity", "onAdFailed(),msg=" + fm.toFullMsg());
                fullScreenCallback.onAdFailed(fm);
            }
        });
    }

    private ClickModel lastClickModel;

    @Override
    public void onAdClick(ClickModel cm) {
        // Kept for recordAdClickStat, which copies the click's extra map and ad id into the click
        // record.
        lastClickModel = cm;
        if (advProxy == null) return;
        fullScreenCallback.onAdClick(cm);
    }

    @Override
    public void onAdDismissed(DismissModel dm) {
        if (advProxy == null) return;
        // The dismissal can arrive after jumpToNext has already left this screen, for example
        // after a skip or the watchdog. The jumped flag prevents a second navigation.
        if(jumped.get()){
            Logger.e("GuideActivity","onADDismissed(),已经跳转了，不做后续处理了,will return");
            return;
        }
        fullScreenCallback.onAdDismissed(dm);
    }

    /**
     * Counts ad presentations. resumeAdJump leaves the screen on resume when this is above zero.
     */
    private int adShownCount=0;

    /**
     * Does the actual ad handling. The activity's own ADCallback methods check advProxy, and for
     * present and fail they switch to the main thread before forwarding here.
     */
    private final ADCallback fullScreenCallback=new ADCallback() {
        @Override
        public void onAdPresent(PresentModel pm) {
            Logger.e("GuideActivity", "fullscreen_ad_call_back->onADPresent(),ai_adv_type=" + advType.name());
            // Each presentation starts with no clicks, so onAdDismissed can tell a plain close
            // from a close that follows a click.
            adClickCount = 0;
            adShownCount++;
            Map<String, Object> map = StatUploader.createMapObj(pm.getAdId());
            Map<String, String> ex = pm.getExtMap();
            // Only non-empty extra values are copied into the stats map. The failure path applies
            // the same filter.
            if (ex != null && ex.size() > 0) {
                for (String k : ex.keySet()) {
                    String value = ex.get(k);
                    if (StringUtil.isEmpty(value)) continue;
                    map.put(k, value);
                }
            }
            recordPageView(advType, map, true);

            setSkipBackground();

            // getAdDuration returns 5..10 seconds, which startSkipCountdown accepts unchanged.
            // Example: a server value of 7 gives a 7-second countdown.
            startSkipCountdown(getAdDuration());
            updateSkipVisibility("fullscreen_ad_call_back->onAdPresent()");
        }

        @Override
        public void onAdFailed(FailModel fm) {
            // Debug builds also show the failure reason as a toast.
            if (AppConfig2.isDebugModel()) {
                ToastUtil.show(SupperApplication.getInstance(), "广告-加载失败,err_msg=" + fm.toFullMsg());
            }
            adContainer.setVisibility(View.GONE);
            Map<String, Object> map = StatUploader.createMapObj(fm.getAdId());
            Map<String, String> ex = fm.getExtMap();
            if (ex != null && ex.size() > 0) {
                for (String k : ex.keySet()) {
                    String value = ex.get(k);
                    if (StringUtil.isEmpty(value)) continue;
                    map.put(k, value);
                }
            }
            recordPageView(advType, map, false);
            Logger.e("GuideActivity", "fullscreen_ad_call_back->onAdFailed()," + fm.toFullMsg());
            // The jump is posted 500 ms later through the handler. It is dropped if the activity
            // is destroyed first, and ignored when canJump is false.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    jumpToNext("fullscreen_ad_call_back->tt_6");
                }
            }, 500);
        }

        @Override
        public void onAdClick(ClickModel cm) {
            Logger.e("GuideActivity", "fullscreen_ad_call_back->onADClicked(0)");
            adClickCount++;
            // Click type from the SDK. -1 defers the decision for one second and watches lifecycle
            // changes; 1 is the download case in handleLazyClick; every other value is folded to
            // 0.
            int cmStatus=cm.getAdType();
            if(cmStatus==-1){
                // resumeCount is zeroed here and checked one second later through message 95500.
                // If the click opened another screen, onPause has incremented the count by then,
                // so the click is not treated as a download.
                resumeCount.set(0);
                handler.sendEmptyMessageDelayed(95500, 1000);
                return;
            }
            // Example: getAdType() of 2 becomes 0. handleLazyClick then closes the gate until the
            // user returns and onResume reopens it.
            cmStatus=(cmStatus==1)?1:0;
            handleLazyClick(cmStatus);
        }

        @Override
        public void onAdDismissed(DismissModel dm) {
            // After a click, leaving is handled by onResume and resumeAdJump, so the dismissal is
            // only logged.
            if (adClickCount > 0) {
                Logger.e("GuideActivity", "fullscreen_ad_call_back->onADDismissed(A)");
            } else {
                // A from value of 1 is treated as a skip and recorded as a skip-button click.
                // Other positive values are only logged. A value of 0 or less leaves directly.
                int ai_dm_from = dm.getFrom();
                if (ai_dm_from > 0) {
                    Logger.e("GuideActivity", "fullscreen_ad_call_back->onADDismissed(B),dm_from=" + ai_dm_from);
                    if (ai_dm_from == 1) {
                        skipAdvert("onAdDismissed(),ai_adv_type=" + advType);
                    }
                } else {
                    Logger.e("GuideActivity", "fullscreen_ad_call_back->onADDismissed(C)");
                    jumpToNext("fullscreen_ad_call_back->tt_12");
                }
            }
        }
    };


    /**
     * Passed to PreferenceChoiceActivity so that screen receives a scope named after this class.
     */
    protected EventScope createPageConfig() {
        EventScope scope=new EventScope(this.getClass().getName());
        return scope;
    }

    @Override
    public void onClick(View v) {
        // Agreement is stored in preferences. Later launches then hide the consent panel in
        // onCreate and call onAgreePermission with flag 001.
        if(v==agreeButton){
            StatUploader.addToDB2(buildPageStat(ActionType.click,null,"同意并进入_button","权限请求"));
            AppPreferences.setAgreeProtocol(true);
            onAgreePermission("002");
        }else if(v==exitButton){
            StatUploader.addToDB2(buildPageStat(ActionType.click,null,"退出_button","权限请求"));
            // Refusing stores false and closes the activity, so the consent panel appears again on
            // the next launch.
            AppPreferences.setAgreeProtocol(false);
            exitActivity();
        }else if (v == timeSkipText) {
            if (AppConfig2.isTestModel()) {
                ToastUtil.show(this, "skip");
            }
            skipAdvert("onClick()");
        } else if (v == splashImage) {
            if (splashConfig == null) {
                return;
            }
            JumpTarget jt=splashConfig.getLand();
            if(jt==null){
                return;
            }
            // The target carries the source page, the config as JSON and the page history in its
            // temporary data, so MainActivity can attribute the open to this splash.
            jt.setSf(TimedCode.createTitleMap("028",splashConfig.getName()));
            Map<String, String> data=new HashMap<>();
            data.put("_s_from_m_address_e_",PageName.kai_pin.name());
            //from_url_params
            data.put("KEY_FROM_URL_PARAMS",JsonUtil.getGson().toJson(splashConfig));

            //page_history
            data.put("KEY_FROM_PAGE_HISTORY",SupperActivity.buildPageHistoryJson(getIntent(),null));
            jt.setTempIntentData(data);
            openLandAdvert(jt);
            // A second jump request goes through the handler. jumpToNext ignores it once the first
            // jump has cleared canJump.
            handler.sendEmptyMessage(SettingService.WHAT_UPPER_B);

            String splashId=splashConfig.getId();
            HashMap<String,String> pmMap=new HashMap<>();
            pmMap.put("Splash_Click",splashId);
            ActivityHelper.reportEventWithParams(this,"Splash_Click",pmMap);
            //统计开屏点击
            recordAdClickStat();


        }
    }

    /**
     * from=2 is set on the target before it is queued for MainActivity, then this screen leaves.
     * In background mode, the LAND_JUMP_CLICK label also makes jumpToNext send the open-main
     * event.
     */
    private void openLandAdvert(JumpTarget t){
        t.setFrom(2);
        MainActivity.enqueueLand(t);
        jumpToNext("LAND_JUMP_CLICK");
    }


    @Override
    protected void onPause() {
        super.onPause();
        Logger.e("GuideActivity", "onPause()");
        // The 15-second watchdog counts only while the screen is in front. onPause removes its
        // pending tick, onResume posts a new one a second later, and secondsElapsed is never
        // reset.
        if (handler != null && splashEnabled) {
            handler.removeMessages(0x10003);
        }
        // Both onPause and onResume increment resumeCount. Any lifecycle change within a second of
        // an ad click therefore makes handleLazyClick(-1) see a positive count.
        resumeCount.incrementAndGet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null && splashEnabled) {
            handler.sendEmptyMessageDelayed(0x10003, 1000);
        }
        resumeCount.incrementAndGet();
        // Returning to the screen reopens a gate that a click may have closed. resumeAdJump then
        // leaves if an ad was shown or clicked.
        setCanJump2(true,"onResume()");
        resumeAdJump();
    }

    TextView protocolText;
    View agreeButton;
    View exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e("PERMISSIONS_FLAG","onCreate()，coming~，savedInstanceState="+(savedInstanceState!=null?"不为空":"空"));
        setContentView(R.layout.act_guide);
        // The entry timestamp of the splash page is cached under kai_pin.
        TimeStampCache.getInstance().put(PageName.kai_pin,TimeStamp.getNewInstance());
        statViewTarget(AppConfig2.STAT("开屏_进入"));

        // isBackground decides whether this launch is recorded as an icon start. jumpToNext and
        // resolveEntrySource read it again.
        boolean isBackground=getIntent().getBooleanExtra("isBackground",false);

        if(!isBackground){
            recordClickStat("icon启动",null);
        }

        NotchHelper.enableNotchDisplay(this);

        // The handler is created before any step that posts to it. proceedToNextStep,
        // startSkipCountdown and the ad callbacks use it without a null check.
        handler = new GuideHandler(this);
        firstLoadingView = findViewById(R.id.act_guide_first_loading_view);
        SupperActivity.noopActivityHook(this);

        permissionTipsLayout = findViewById(R.id.act_guide_permission_tips_layout);
        agreeButton = findViewById(R.id.act_guide_permission_tips_agree_and_coming);
        exitButton = findViewById(R.id.act_guide_permission_tips_exit_and_close);
        protocolText = findViewById(R.id.tv_permission_apply_protocal);
        agreeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        setProtocolSpan(protocolText);
        // With consent already stored, the panel is hidden and the flow continues at once.
        // Otherwise nothing moves until one of the two buttons is tapped.
        if(AppPreferences.isAgreeProtocol()){
            permissionTipsLayout.setVisibility(View.GONE);
            onAgreePermission("001");
        }else{
            permissionTipsLayout.setVisibility(View.VISIBLE);
            StatUploader.addToDB2(buildPageStat(ActionType.view,null, PageName.page_self.name(),"权限请求"));
        }
    }

    private void exitActivity() {
        finish();
    }

    /**
     * Marks the app as agreed and creates a temporary user before any permission request. The
     * stored request count limits system prompts to one: at 1 or more the views start directly, at
     * 0 the permissions are requested first.
     */
    private void onAgreePermission(String statFlag) {
        SupperApplication.setAgreed(true);
        MainActivity.createTempUser(this);
        int reqCount = AppPreferences.getPermissionRequestCount();
        Logger.e("PERMISSIONS_FLAG","onCreate()，未获得所有权限，已请求权限次数="+reqCount+",最大请求次数=1");
        if(reqCount>=1){
            initViews2("handPermissionAgreeAndComing()_"+statFlag);
        }else{
            startRequestPermission3("handPermissionAgreeAndComing()_"+statFlag);
        }
    }

    /**
     * The URL comes from stored remote config. The intent is built with the application context,
     * and the extra marks the web page as an agreement page.
     */
    public static void openUserAgreement(Context context){
        String url=AppPreferences.getUmengConfig().getUserAgreement();
        Logger.e("Protocol_TAG","handClickUserProtocol()，url="+url);
        Intent intent=BarHasSharedWebActivity.createIntent(context.getApplicationContext(),"用户协议",url,false);
        intent.putExtra("IS_USER_AGREE_MENT",true);
        context.startActivity(intent);
    }
    public static void openPrivacyPolicy(Context context){
        String url=AppPreferences.getUmengConfig().getPrivacyPolicyUrl();
        Logger.e("Protocol_TAG","handClickPrivacyProtocol()，url="+url);
        Intent intent=BarHasSharedWebActivity.createIntent(context.getApplicationContext(),"隐私协议",url,false);
        intent.putExtra("IS_USER_AGREE_MENT",true);
        context.startActivity(intent);
    }
    /**
     * Each link span covers six characters, the length of 《用户协议》 or 《隐私协议》 including brackets,
     * starting at the offset taken just before that text is appended. The transparent highlight
     * hides the press color, and LinkMovementMethod lets the spans receive clicks.
     */
    private void setProtocolSpan(TextView tv) {
        tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
        SpannableStringBuilder span = new SpannableStringBuilder();
        ColorLinkSpan tail = new ColorLinkSpan(Color.parseColor("#CCA670"), 0) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                openUserAgreement(widget.getContext());
            }
        };
        ColorLinkSpan pp = new ColorLinkSpan(Color.parseColor("#CCA670"), 1) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                openPrivacyPolicy(widget.getContext());
            }
        };
        span.append("你选择「同意并进入」即表示充分阅读、理解并接受");
        int agreementStart = span.length();
        span.append("《用户协议》").append("及");
        int privacyStart = span.length();
        span.append("《隐私协议》").append("的全部内容。");
        span.setSpan(tail, agreementStart, agreementStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(pp, privacyStart, privacyStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(span);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Runs once per instance. On the first app load (firstLoadFlag 1) it shows a loading view,
     * starts PromotionBookTask and arms a 95599 timeout of B01 milliseconds from server config.
     * Whichever of the two finishes first passes execNextStep2. Other launches go straight to
     * proceedToNextStep.
     */
    private void initViews2(String where) {
        if (viewsInitialized.get()) {
            Logger.e("GuideActivity", "initViews(),from=" + where + ",view 已经初始化过了,will return");
            return;
        }
        Logger.e("GuideActivity", "initViews(),from=" + where);
        viewsInitialized.set(true);
        // The flag is cleared before the task starts, so a later GuideActivity in the same process
        // skips the promotion lookup.
        if (SupperApplication.firstLoadFlag.get() == 1) {
            SupperApplication.firstLoadFlag.set(0);
            final AtomicLong startTime = new AtomicLong(0l);
            startTime.set(System.currentTimeMillis());
            firstLoadingView.setVisibility(View.VISIBLE);
            new PromotionBookTask() {
                @Override
                protected void onFinally() {
                    super.onFinally();
                    firstLoadingView.setVisibility(View.GONE);
                    RemarkRequest remark = getPromotionBook();
                    // recordPromotionResult runs before execNextStep2, so it still sees
                    // nextStepState 0 when the task beat the timeout. If the timeout fired first,
                    // no hobby tag is applied.
                    recordPromotionResult(getSucceeded(), remark, nextStepState);
                    Logger.e("GuideActivity", "LoadOpenBookTask()->onFinally(),usedTime=" + (System.currentTimeMillis() - startTime.get()));
                    execNextStep2("LoadOpenBookTask->onFinally()");
                }
            }.execute();
            if (handler != null) {
                AppConfig appConfig = AppPreferences.getServerConfig();
                int delayMilliS = appConfig.getB01();
                handler.sendEmptyMessageDelayed(95599, delayMilliS);
            }
        } else {
            proceedToNextStep();
        }
    }

    /**
     * Asks only for required permissions not yet granted. If the stored count is 1 or more, or
     * nothing is missing, it goes straight to initViews2. Otherwise markPermissionRequested arms
     * the flag, so the result callbacks raise the stored count exactly once.
     */
    public void startRequestPermission3(String from){
        int reqCount = AppPreferences.getPermissionRequestCount();
        if(reqCount >=1){
            //直接初始化view
            statViewTarget(AppConfig2.STAT("权限超过最大申请次数"));
            Logger.e("PERMISSIONS_FLAG","startRequestPermission(),from="+from+",请求次数已超过最大限制,max_count=1,already_req_count="+reqCount);
            initViews2("startRequestPermission_1_("+from+")");
            return;
        }
        // The static pending list is rebuilt on each call from the current grant state.
        pendingPermissions.clear();
        for (String p : requiredPermissions) {
            if (!EasyPermissions.hasPermissions(this, p)) {
                pendingPermissions.add(p);
            }
        }
        int sz=pendingPermissions.size();
        if(sz==0){
            initViews2("startRequestPermission_2_("+from+")");
            return;
        }
        String[] arr=new String[sz];
        arr= pendingPermissions.toArray(arr);
        markPermissionRequested();
        Logger.e("PERMISSIONS_FLAG","startRequestPermission(),第 "+(reqCount+1)+" 次请求权限,from="+from+",arr="+ JsonUtil.getGson().toJson(arr));
        // The rationale text lists the missing permissions numbered from (1), for example
        // "（1）电话权限\n（2）SD卡存储权限" when both are missing.
        EasyPermissions.requestPermissions(this, permissionMessage +
                "\n" + permissionNamesOf(this,GuideActivity.requiredPermissions), R.string.perm_action_accept, R.string.perm_action_cancel, permissionRequestCode, arr);
        StatUploader.addToDB2(buildPageStat(ActionType.view,permissionsParam(pendingPermissions), PageName.page_self.name(),"系统请求权限弹框-"+(reqCount+1)));
    }

    private String permissionMessage = "为了给您提供更好的阅读体验，请允许我们开启下列权限";

    /**
     * EasyPermissions calls this with the granted subset and onPermissionsDenied with the denied
     * subset, so a partial grant triggers both. resetPermissionRequestFlag keeps the count rise to
     * one, and viewsInitialized keeps initViews2 to one run.
     */
    @Override
    public void onPermissionsGranted(int requestCode,List<String> list) {
        Logger.e("PERMISSIONS_FLAG","onPermissionsGranted(),perms="+JsonUtil.getGson().toJson(list));
        resetPermissionRequestFlag("onPermissionsGranted()");
        int reqCount=AppPreferences.getPermissionRequestCount();
        StatUploader.addToDB2(buildPageStat(ActionType.click,permissionsParam(list), "允许_button","系统请求权限弹框-"+reqCount));
        ImeiUploadTask.startUpload(this,"GuideActivity->onPermissionsGranted()");
        // If some permissions are still missing, the request path is entered again. The count is
        // at least 1 by then whenever the flag was armed, so it goes to initViews2 instead of
        // prompting again.
        if(EasyPermissions.hasPermissions(GuideActivity.this, requiredPermissions)){
            initViews2("onPermissionsGranted()");
        } else {
            startRequestPermission3("onPermissionsGranted()");
        }
        // With storage granted, the app directories are created. The finally block saves the
        // device id to file even if mkAllDirs throws.
        if (EasyPermissions.hasPermissions(GuideActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            try {
                PathUtil.mkAllDirs();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppPreferences.saveDeviceIdToFile2(this, SettingService.getDeviceID(), "GuideActivity->onPermissionsGranted()");
            }
        }
    }

    /**
     * The retry filter runs only for a result carrying permissionRequestCode while the stored
     * count, read after the reset, is below 1. Every other case ends in initViews2.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Logger.e("PERMISSIONS_FLAG","onPermissionsDenied(),perms="+JsonUtil.getGson().toJson(list));
        if(permissionRequestCode==requestCode){
            resetPermissionRequestFlag("onPermissionsDenied()");
            int reqCount=AppPreferences.getPermissionRequestCount();
            StatUploader.addToDB2(buildPageStat(ActionType.click, permissionsParam(list), "拒绝_button", "系统请求权限弹框-"+reqCount));
            if(reqCount<1){
                List<String>askablePermissions=new ArrayList<>();
                List<String>deniedPermissions=new ArrayList<>();
                //filter
                for (String p : requiredPermissions) {
                    // Each missing permission is sorted. With a count of 0, or when the system
                    // would show a rationale, it stays askable. Otherwise a permanently denied one
                    // goes to the denied list and any other stays askable. Below API 23 the
                    // rationale is taken as true.
                    if(!EasyPermissions.hasPermissions(this, p)){
                        List<String>permissionList=new ArrayList<>();
                        permissionList.add(p);
                        boolean showRationale=true;
                        if(Build.VERSION.SDK_INT>=23) {
                            showRationale=shouldShowRequestPermissionRationale(p);
                        }
                        if (reqCount == 0 || showRationale) {
                            askablePermissions.add(p);
                        } else {
                            if (EasyPermissions.somePermissionPermanentlyDenied(this, permissionList)) {
                                deniedPermissions.add(p);
                            } else {
                                askablePermissions.add(p);
                            }
                        }
                    }
                }
                // Askable permissions take precedence over denied ones. Any askable permission
                // shows the P1 panel for another in-app request; only denied ones show the P2
                // panel, which leads to system settings; with neither, the views start.
                pendingPermissions.clear();
                if(askablePermissions.size()>0){
                    pendingPermissions.addAll(askablePermissions);
                }else if(deniedPermissions.size()>0){
                    pendingPermissions.addAll(deniedPermissions);
                }
                if(pendingPermissions.size()==0){
                    initViews2("onPermissionsDenied(A)");
                    return;
                }
                if(askablePermissions.size()>0) updateP1Layout2("onPermissionsDenied()");
                else if(deniedPermissions.size()>0){
                    updateP2Layout2("onPermissionsDenied()");
                }
                return;
            }
        }
        initViews2("onPermissionsDenied(B)");
    }

    /**
     * Builds a numbered, newline-separated list of required permissions not yet granted, with
     * granted ones skipped so the numbering stays consecutive.
     */
    public static String permissionNames(Context context){
        Map<String,String> map=new HashMap<>();
        map.put("android.permission.READ_PHONE_STATE","电话权限");
        map.put("android.permission.WRITE_EXTERNAL_STORAGE","SD卡存储权限");
        StringBuilder sb=new StringBuilder();
        int sz=0;
        for(String p:requiredPermissions){
            if(!EasyPermissions.hasPermissions(context,p)){
                if(sz>0) sb.append("\n");
                sz++;
                sb.append("（"+sz+"）"+map.get(p));
            }
        }
        return sb.toString();
    }


    /**
     * Same output as permissionNames, but it walks the array argument, which shadows the static
     * field of the same name.
     */
    public static String permissionNamesOf(Context context,String[]requiredPermissions){
        Map<String,String> map=new HashMap<>();
        map.put("android.permission.READ_PHONE_STATE","电话权限");
        map.put("android.permission.WRITE_EXTERNAL_STORAGE","SD卡存储权限");
        StringBuilder sb=new StringBuilder();
        int sz=0;
        for(String p:requiredPermissions){
            if(!EasyPermissions.hasPermissions(context,p)){
                if(sz>0) sb.append("\n");
                sz++;
                sb.append("（"+sz+"）"+map.get(p));
            }
        }
        return sb.toString();
    }

    /**
     * Same record as recordAdRequestStatWithParams, without extra parameters.
     */
    public static void recordAdRequestStat(String adv_id,boolean succeeded,Adv_Type type,PageName pn){
        recordAdRequestStatWithParams(adv_id,succeeded,type,pn,null);
    }

    /**
     * Writes one view record for an SDK ad pull with position, a 成功/失败 status and the source name.
     * Entries of paramMap are added after these fixed ones.
     */
    public static void recordAdRequestStatWithParams(String adv_id,boolean succeeded,Adv_Type type,PageName pn,Map<String,String> paramMap){
        StatRecord r=StatRecord.getNewInstance();
        r.setPage(pn.name());
        r.setAction(ActionType.view.name());
        r.setTarget("拉取SDK广告");
        r.addParamForAction("position",adv_id);
        r.addParamForAction("status",succeeded?"成功":"失败");
        r.addParamForAction("source",advTypeName(type));
        if(paramMap!=null && paramMap.size()>0){
            for(String k:paramMap.keySet()) r.addParamForAction(k,paramMap.get(k));
        }
        StatUploader.addToDB2(r);
    }

    /**
     * Maps the ad type's numeric value: 1..4 to the four sources, -1 to 无, anything else to
     * unknown(n), for example unknown(7).
     */
    public static String advTypeName(Adv_Type type){
        int vv=type.getValue();
        if(vv==1) return "运营配置";
        if(vv==2) return "广点通";
        if(vv==3) return "百度";
        if(vv==4) return "穿山甲";
        if(vv==-1) return "无";
        return "unknown("+vv+")";
    }

    /**
     * Names the same sources by enum constant. The self type is split by the stored config: advert
     * config, plain config splash, or the default splash when no config was loaded.
     */
    private String advSourceName(Adv_Type type){
        if(type==Adv_Type.self){
            return splashConfig!=null?(splashConfig.isAdvert()?"配置广告":"配置开屏"):"默认开屏";
        }
        if(type==Adv_Type.gdt) return "广点通";
        if(type==Adv_Type.bai_du) return "百度";
        if(type==Adv_Type.tt) return "穿山甲";
        if(type==Adv_Type.none) return "无";
        return "unknown("+type.name()+")";
    }

    /**
     * Without network it skips loading, and a one-second countdown ends in jumpToNext("8").
     * Otherwise a task loads the splash bitmap and config, and onFinally calls showAdvert2 whether
     * or not loading succeeded.
     */
    private void showRandomImage2() {
        if (!NetworkUtil.isAvailable(this)) {
            Logger.e("GuideActivity", "showRandomImage(),无网络，1s后跳过");
            startSkipCountdown(1);
            return;
        }
        new LoadSplashBitmapTask() {
            @Override
            protected void onSuccess(Object obj) {
                onBitmapLoaded((Bitmap) obj);
            }

            // Stores the bitmap and config in the static fields read by showAdvert2, the handler
            // and the stats methods.
            protected void onBitmapLoaded(Bitmap bitmap) {
                super.onSuccess(bitmap);
                splashBitmap = bitmap;
                splashConfig = getScreenInfo();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                showAdvert2();
            }
        }.execute();
    }

    /**
     * Returns 1 when percent is 1 or less. For any larger argument it returns a uniform integer
     * from 1 to 100, because Math.random() lies in [0,1).
     */
    public static int randomPercent(int percent) {
        if (percent <= 1) return 1;
        int rd = (int) (Math.random() * 100.0) + 1;
        return rd;
    }

    /**
     * Clamps the duration to 1..10 seconds, with 0 or less becoming 3: 0 gives 3, 12 gives 10, 5
     * stays 5. The first tick comes after one second. The label text is set at once only if the
     * skip view is bound.
     */
    private void startSkipCountdown(int duration) {
        if (duration <= 0) {
            duration = 3;
        } else if (duration > 10) {
            duration = 10;
        }
        skipCountdown.set(duration);
        handler.sendEmptyMessageDelayed(0x0FFF2, 1000);
        if (timeSkipText != null) {
            timeSkipText.setText(String.format(Locale.getDefault(), "%d s 跳过", skipCountdown.get()));
        }
    }

    /**
     * The ad proxy is released, and destroyed makes GuideHandler drop every queued message. The
     * watchdog tick is removed, and the static bitmap is recycled and cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (advProxy != null) {
            advProxy.removeAll();
            advProxy.destroy();
        }
        statViewTarget(AppConfig2.STAT("开屏_退出"));
        Logger.e("GuideActivity", "onDestroy()");
        destroyed = true;
        try {
            if (handler != null) {
                handler.removeMessages(0x10003);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (splashImage != null) {
                splashImage.setOnClickListener(null);
                splashImage.setImageBitmap(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The image view lets go of the bitmap first, so it no longer draws a recycled bitmap.
        recycleBitmap(splashBitmap);
        splashBitmap = null;
    }

    private void recycleBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler calls this once a second. The decrement comes before the label update, so a
     * countdown of 3 shows 2, 1 and 0 before the jump. Exceptions, such as one from an unbound
     * label, are caught and logged.
     */
    private void tickSkipCountdown() {
        try {
            skipCountdown.decrementAndGet();
            timeSkipText.setText(String.format(Locale.getDefault(), "%d s 跳过", skipCountdown.get()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCanJump2(boolean canJump,String from) {
        Logger.e("GuideActivity","setCanJump(),canJump="+canJump+",from="+from);
        this.canJump = canJump;
    }
    private boolean isCanJump(){
        return this.canJump;
    }

    /**
     * A refused call returns. An accepted one sets jumped and closes the gate before navigating.
     * In background mode the activity only finishes. Otherwise it opens MainActivity if hobbies
     * are selected, or PreferenceChoiceActivity if not, passing the page history and the splash
     * config as JSON.
     */
    private void jumpToNext(String from) {
        boolean can_jump=isCanJump();
        Logger.e("GuideActivity","jumpAct(),can_jump="+can_jump+",from="+from);
        if(!can_jump) return;
        jumped.set(true);
        setCanJump2(false, "jumpAct(" + from + ")");
        boolean hobby_selected=AppPreferences.isHobbySelected();
        boolean isBackground=getIntent().getBooleanExtra("isBackground",false);

        if(isBackground){
            if("LAND_JUMP_CLICK".equalsIgnoreCase(from)){
                MainActivity.sendOpenMainEvent();
            }
            statViewTarget(AppConfig2.STAT("进入前台_" + from));
        }else{
            if(hobby_selected){
                statViewTarget(AppConfig2.STAT("跳转至主页_" + from));
                Intent intent=MainActivity.createIntent(this);

                SupperActivity.attachPageHistoryFor(intent,GuideActivity.class.getName(),getIntent());
                //from_url_params
                SupperActivity.putFromUrlParams(intent,splashConfig!=null? JsonUtil.getGson().toJson(splashConfig):null);

                startActivity(intent);
            }else {
                statViewTarget(AppConfig2.STAT("跳转至偏好先择_B_" + from));

                Intent intent = PreferenceChoiceActivity.createIntent(this,createPageConfig());
                SupperActivity.attachPageHistoryFor(intent, GuideActivity.class.getName(), getIntent());

                SupperActivity.putFromUrlParams(intent,splashConfig!=null? JsonUtil.getGson().toJson(splashConfig):null);

                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Records a click on the launch-method page. If params fail to serialize, the error is logged
     * and the record is still written.
     */
    public static void recordClickStat(String title,Object params){
        StatRecord r=StatRecord.getNewInstance();
        r.setPage(PageName.qi_dong_fang_shi.name());
        r.setTarget(title);
        r.setAction(ActionType.click.name());
        if(params!=null) {
            try {
                r.setPageParams(JsonUtil.getGson().toJson(params));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StatUploader.addToDB2(r);
    }

    /**
     * Writes one view record on the kai_pin page with the given target.
     */
    private void statViewTarget(String title) {
        StatRecord r = StatRecord.getNewInstance();
        r.setPage(PageName.kai_pin.name());
        r.setAction(ActionType.view.name());
        r.setTarget(title);
        StatUploader.addToDB2(r);
    }


    /**
     * Records nothing until an ad or splash type has been chosen. The record carries the config
     * for self splashes, source, scene, user and common ad params, and the extras and ad id of the
     * last SDK click.
     */
    private void recordAdClickStat(){
        if(advType==null || advType==Adv_Type.none){
            return;
        }
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.kai_pin.name());
        record.setParentPage(null);
        if (splashConfig != null && advType == Adv_Type.self) {
            record.addParamForAction("config", JsonUtil.getGson().toJson(splashConfig));
        }
        record.addParamForAction("source", advSourceName(advType));
        record.addParamForAction("scene",resolveEntrySource());
        record.setAction(ActionType.click.name());
        record.setTarget(PageName.page_self.name());
        record.addParamForPage(userParams());
        record.addParamForAction(commonAdParams());
        if (lastClickModel != null) {
            Map<String, String> ex = lastClickModel.getExtMap();
            if (ex != null && ex.size() > 0) {
                for (String k : ex.keySet()) {
                    String v = ex.get(k);
                    record.addParamForAction(k, v);
                }
            }
            record.addParamForAction("adID", lastClickModel.getAdId());
        }
        StatUploader.addToDB2(record);
    }

    //启动来源：推送启动、后台进入前台、启动APP
    private String resolveEntrySource(){
        // A push origin takes precedence over the background flag.
        String from=getIntent().getStringExtra("_s_from_m_address_e_");
        if(PageName.tui_song.name().equalsIgnoreCase(from)){
            return "通过推送启动";
        }
        boolean isBackground=getIntent().getBooleanExtra("isBackground",false);
        return isBackground?"后台进入前台":"启动APP";
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are consumed, so these keys do not leave the splash.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * EasyPermissions needs the raw result to call onPermissionsGranted and onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e("PERMISSIONS_FLAG","onActivityResult(),requestCode="+requestCode);
        try {
            // The share SDK receives every activity result first. Its exceptions are logged and do
            // not block the permission recheck.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 7534 is the request code of the app settings screen opened from the P2 panel. An empty
        // pending list leaves nothing to recheck. If every pending permission is now granted the
        // views start; otherwise startRequestPermission3 decides again.
        if(requestCode == 7534) {
            int sz=pendingPermissions.size() ;
            if(sz<=0){
                Logger.e("PERMISSIONS_FLAG","onActivityResult(),sz==0");
                return;
            }
            String[] arr=new String[sz];
            if (EasyPermissions.hasPermissions(GuideActivity.this, pendingPermissions.toArray(arr)) ) {
                initViews2("onActivityResult()");
            } else {
                startRequestPermission3("onActivityResult()");
            }
        }
    }

    /**
     * 埋点统计
     */
    private void recordPageView(Adv_Type adv_type, Map<String, Object> extMap, boolean success) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.kai_pin.name());
        record.setParentPage(null);
        record.setAction(ActionType.view.name());
        record.setTarget(PageName.page_self.name());
        if (adv_type == Adv_Type.self && splashConfig != null) {
            record.addParamForAction("config", JsonUtil.getGson().toJson(splashConfig));
        }
        record.addParamForAction("source", advSourceName(advType));
        Map<String, Object> acPmMap = commonAdParams();
        record.addParamForAction(acPmMap);
        if (extMap != null && extMap.size() > 0) {
            for (String k : extMap.keySet()) {
                record.addParamForAction(k, extMap.get(k));
            }
        }
        Logger.e("GuideActivity", "tj_page_view(),adv_type=" + adv_type.name() + ",suc=" + success);

        // screen_advertising_PV is reported only on the first call, because pvParams stays filled
        // afterwards. Values are cast to String. A ClassCastException is caught and keeps the
        // entries copied before it.
        if(pvParams.size() ==0){
            try{
                for(String k:acPmMap.keySet()){
                    pvParams.put(k,(String) acPmMap.get(k));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            pvParams.put("source",advSourceName(advType));
            pvParams.put("status",success?"成功":"失败");
            ActivityHelper.reportEventWithParams(this, "screen_advertising_PV",pvParams);
        }
        record.addParamForPage(userParams());
        StatUploader.addToDB2(record);
    }
    View permissionTipsLayout;

    /**
     * Label for the type stat. 运营配置 applies to a self splash with config. 广点通 ads are split into
     * full and half screen by the present model, 穿山甲全屏 applies when the proxy reports tt, and
     * every other case, including before any presentation, is unknown.
     */
    private String adTypeLabel(){
        String result="unknown";
        if(advType==Adv_Type.self && splashConfig != null){
            result="运营配置";
        }else if(advProxy!=null && presentModel!=null) {
            if(advType==Adv_Type.gdt){
                if(isFullScreen(presentModel)){
                    result = "广点通全屏";
                }else{
                    result="广点通半屏";
                }
            }else if(advProxy.getAdvType()==Adv_Type.tt) {
                result = "穿山甲全屏";
            }
        }
        return result;
    }

    /**
     * With a config, the SDK is tried when 100 − tmpTotal is at least a random 1..100. Example:
     * tmpTotal 30 gives 70, so draws 1..70 pick the SDK, 70 times in 100; a tmpTotal of 100 or
     * more gives 0, so the SDK is never picked. Without a config the SDK is always tried. It also
     * needs the feature flag, a valid ad config and an initialized proxy.
     */
    private void showAdvert2() {
        boolean needShowSDK = false;
        if (splashConfig != null) {
            int total = Math.max(0, (100 - splashConfig.getTmpTotal()));
            boolean isAdvert = splashConfig.isAdvert();
            Logger.e("GuideActivity", "showAdvert(),si.isAdvert()=" + splashConfig.isAdvert());
            int n = randomPercent(100);
            needShowSDK = total >= n;
        }else{
            needShowSDK=true;
        }
        AdvConfigs apr = AppPreferences.getAdvertConfig();
        if(AppConfig2.isDebugModel()){
            Logger.e("GuideActivity","showAdvert(),needShowSDK="+needShowSDK+",apr="+(apr!=null?JsonUtil.getGson().toJson(apr):"null"));
        }
        boolean inited=false;
        // If any condition fails, the proxy is not created. Later callbacks and resumeAdJump then
        // find advProxy null.
        if (!(needShowSDK && FeatureFlags.adv_is_opened() && apr!=null && apr.isValid())) {
            inited=false;
        }else {
            advProxy = new AdvProxyByKaiPin(this, this, adContainer, timeSkipText);
            Map<String, String> map = new HashMap<>();
            map.put("scene", resolveEntrySource());
            advProxy.setExtraMap(map);
            inited = advProxy.isInited();
            Logger.e("GuideActivity", "showAdvert(),sdk_init_ed=" + inited);
        }
        if(inited){
            advProxy.load();
            Logger.e("GuideActivity","showAdvert(),广告SDK初始化成功，开始加载广告");
        }else{
            // Fallback splash. The image fades in through 0x0FFF, and the ad tag and skip label
            // show only for advert configs. The countdown is min(5, duration), clamped by
            // startSkipCountdown: duration 8 gives 5, duration 0 gives 3.
            if (splashConfig != null) {
                advType = Adv_Type.self;
                adContainer.setVisibility(View.GONE);
                handler.sendEmptyMessage(0x0FFF);
                tvAD.setVisibility(splashConfig.isAdvert() ? View.VISIBLE : View.GONE);
                startSkipCountdown(Math.min(5, splashConfig.getDuration()));
                timeSkipText.setVisibility((splashConfig.isAdvert() ? View.VISIBLE : View.GONE));
                Logger.e("GuideActivity", "showAdvert(),ai_adv_type.name=" + advType.name());
            } else if (advType == Adv_Type.none) {
                // With no config and no type chosen, a one-second countdown leaves the screen.
                Logger.e("GuideActivity", "showAdvert(),ai_adv_type.name=none,无广告，1s后跳过");
                startSkipCountdown(1);
            }
            recordSplashView(advType);
        }

    }

    /**
     * View record for the non-SDK path, carrying config, source, scene, common ad params and user
     * params.
     */
    private void recordSplashView(Adv_Type type) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.kai_pin.name());
        record.setParentPage(null);
        record.setAction(ActionType.view.name());
        record.setTarget(PageName.page_self.name());
        if (type == Adv_Type.self && splashConfig != null) {
            record.addParamForAction("config", JsonUtil.getGson().toJson(splashConfig));
        }
        record.addParamForAction("source", advSourceName(advType));
        record.addParamForAction("scene", resolveEntrySource());
        record.addParamForAction(commonAdParams());
        record.addParamForPage(userParams());
        StatUploader.addToDB2(record);
    }

    /**
     * The skip record is written even when jumpToNext refused the jump because the gate was
     * closed.
     */
    private void skipAdvert(String from) {
        Logger.e("GuideActivity", "handOnSkip()_跳过,from=" + from);
        jumpToNext("handOnSkip()_from=" + from);
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.kai_pin.name());
        record.setAction(ActionType.click.name());
        record.setTarget("跳过_button");
        if (splashConfig != null && advType == Adv_Type.self) {
            record.addParamForAction("config", JsonUtil.getGson().toJson(splashConfig));
        }
        record.addParamForAction("source", advSourceName(advType));
        record.addParamForAction("scene", resolveEntrySource());
        StatUploader.addToDB2(record);
    }

    /**
     * Shared action params: scene and type label, plus the map StatUploader builds from the ad id
     * once an ad has been presented.
     */
    private Map<String, Object> commonAdParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("scene", resolveEntrySource());
        String adType=adTypeLabel();
        map.put("type", adType);
        if (presentModel != null) {
            map.putAll(StatUploader.createMap(presentModel.getAdId()));
        }
        return map;
    }

    /**
     * A user counts as paid with more than one gold unit: 2 gives 付费用户, while 1 or no user info
     * gives 免费用户. The ad-id fields and the type label are added as in commonAdParams.
     */
    private Map<String, Object> userParams() {
        Map<String, Object> map = new HashMap<>();
        UserInfo user_info = AppPreferences.getUserInfo();
        String user_type = "免费用户";
        if (user_info != null && user_info.getAndroidGoldNum() > 1) {
            user_type = "付费用户";
        }
        if (presentModel != null) {
            map.putAll(StatUploader.createMap(presentModel.getAdId()));
        }
        map.put("user_type", user_type);
        String adType=adTypeLabel();
        map.put("type", adType);
        return map;
    }

    private void setSkipBackground(){
        if(timeSkipText!=null){
            timeSkipText.setBackgroundResource(R.drawable.sh_guide_time_skip);
        }
    }
    /**
     * The skip label is hidden for no ad and for gdt ads, and shown for every other type.
     */
    private void updateSkipVisibility(String from){
        if(timeSkipText!=null){
            if(advType==Adv_Type.none){
                timeSkipText.setVisibility(View.GONE);
            }else{
                if(advType==Adv_Type.gdt){
                    timeSkipText.setVisibility(View.GONE);
                }else{
                    timeSkipText.setVisibility(View.VISIBLE);
                }
            }
            Logger.e("GuideActivity","updateTvSkipShowOrHide(),from="+from+",ai_adv_type="+advType.name()+",visibility="+timeSkipText.getVisibility());
        }
    }


    /**
     * Holds the activity through a weak reference, so queued messages do not keep a finished
     * activity alive. Every message is dropped once the activity is collected or marked destroyed.
     */
    private static final class GuideHandler extends Handler {

        private WeakReference<GuideActivity> activityRef = null;

        private GuideHandler(GuideActivity activity) {
            activityRef = new WeakReference<GuideActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GuideActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.destroyed) {
                return;
            }
            try {
                // Other pending copies of this message are removed first, so repeated posts of the
                // same what collapse into the one being handled.
                this.removeMessages(msg.what);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Watchdog: after 15 foreground ticks it reopens the gate and forces a jump, so a
            // stalled ad or task cannot keep the splash open.
            if (msg.what == 0x10003) {
                activity.secondsElapsed.incrementAndGet();
                if (activity.secondsElapsed.get() >= 15) {
                    activity.setCanJump2(true,"handleMessage()");
                    activity.jumpToNext("16");
                    return;
                }
                if (!activity.destroyed) {
                    this.sendEmptyMessageDelayed(msg.what, 1000);
                }
            } else if (msg.what == SettingService.WHAT_UPPER_B) {
                // Sent right after a splash-image click.
                activity.jumpToNext("7");
            } else if (msg.what == 0x0FFF) {
                // Fades in the splash image, with the loaded bitmap if one exists. If the view is
                // gone, the bitmap is recycled instead.
                if (activity.destroyed || activity.splashImage == null) {
                    activity.recycleBitmap(splashBitmap);
                    return;
                }
                if (splashBitmap != null) {
                    activity.splashImage.setImageBitmap(splashBitmap);
                    ViewAnimations.fadeIn(activity.splashImage, null, 500);
                } else {
                    ViewAnimations.fadeIn(activity.splashImage, null, 500);
                }
            } else if (msg.what == 0x0FFF2) {
                // Countdown tick. A closed gate stops the countdown without rescheduling, and the
                // flow waits for onResume or the watchdog.
                if(!activity.isCanJump()) return;
                activity.tickSkipCountdown();
                if (activity.skipCountdown.get() <= 0) {
                    activity.jumpToNext("8");
                } else {
                    this.sendEmptyMessageDelayed(msg.what, 1000);
                }
            } else if (msg.what == 95599) {
                // First-load timeout armed in initViews2.
                activity.execNextStep2("GuideHandler->handleMessage()");
            }else if(msg.what== 95500){
                // One-second check after an SDK click of type -1.
                activity.handleLazyClick(-1);
            }
        }
    }

    /**
     * Builds a record on the single-book placement matching page.
     */
    private static StatRecord buildTargetStat(String target,ActionType at){
        StatRecord r=StatRecord.getNewInstance();
        r.setPage("单本书投放匹配接口");
        r.setTarget(target);
        r.setAction(at.name());
        return r;
    }

    private int adLoadCount = 0;
    private int adClickCount=0;

    /**
     * Records the request result and, on success, whether a chapter was matched. A perId of 1, 2,
     * 3 or 22 marks hobbies as selected, stores the tag and starts an upload, but only while
     * nextStepState is still 0. An unparsable perId becomes 0 and is ignored.
     */
    public static void recordPromotionResult(AtomicBoolean succeeded,RemarkRequest remark,AtomicInteger nextStepState){
        StatUploader.addToDB2(buildTargetStat("接口请求结果", ActionType.view).addParamForAction("status",succeeded.get()?"成功":"失败"));
        if(succeeded.get()){
            StatRecord sub_record=buildTargetStat("匹配结果", ActionType.view);
            String status = "匹配失败";
            if (remark != null && StringUtil.isNotEmpty(remark.getChapterId())) {
                sub_record.addParamForAction("info", remark);
                status = "匹配成功";
            }
            sub_record.addParamForAction("status", status);
            StatUploader.addToDB2(sub_record);
        }
        if (remark != null && StringUtil.isNotEmpty(remark.getPerId()) && nextStepState.get()==0) {
            int tagId = 0;
            try {
                tagId = Integer.parseInt(remark.getPerId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tagId == 1 || tagId == 2 || tagId == 3 || tagId == 22) {
                AppPreferences.setHobbySelected2(true,"LoadOpenBookTask->doInBackground()");
                AppPreferences.setHobbyLastSendTagId(tagId);
                SupperApplication.startNewThread2(new UploadReadStatusRunnable(tagId));
            }
        }
    }

    /**
     * For -1 the click counts as a download when no pause or resume happened since the click
     * (resumeCount ≤ 0); otherwise 1 means download. A download reopens the gate and leaves at
     * once. Any other click closes the gate, which stops the countdown until onResume reopens it.
     * Both cases record an ad click.
     */
    private void handleLazyClick(int adStatus){
        boolean isDownload=(adStatus==-1)?(resumeCount.get()<=0):(adStatus==1);
        Logger.e("GuideActivity","lazy_hand_click(),status="+adStatus+",is_download="+isDownload);
        if(isDownload){
            setCanJump2(true,"lazy_hand_click(A)");
            jumpToNext("lazy_hand_click->tt_13");
        }else{
            Logger.e("GuideActivity","lazy_hand_click(B)");
            adClickCount++;
            setCanJump2(false,"lazy_hand_click(C)");
        }
        recordAdClickStat();
    }


    /**
     * Only the first caller passes: the promotion task's onFinally and the 95599 timeout both call
     * this, and the one that finds 0 sets 1 and continues.
     */
    private void execNextStep2(String from) {
        if (nextStepState.get() == 0) {
            Logger.e("GuideActivity", "execNextStep(true),from=" + from);
            nextStepState.set(1);
        } else {
            Logger.e("GuideActivity", "execNextStep(false),from=" + from);
            return;
        }
        proceedToNextStep();
    }

    private int getLaunchState() {
        return -1;
    }

    private View firstLoadingView;
    final AtomicInteger secondsElapsed = new AtomicInteger(0);

    final private AtomicInteger permissionRequestFlag =new AtomicInteger(0);
    final private AtomicInteger resumeCount =new AtomicInteger(0);

    /**
     * Increments the stored request count only when a request was armed. The count thus rises once
     * per system prompt even when both grant and deny callbacks fire.
     */
    private void resetPermissionRequestFlag(String from){
        Logger.e("PERMISSIONS_FLAG","checkAndResetReqCount(),ai_req_count="+permissionRequestFlag.get()+",from="+from);
        if(permissionRequestFlag.get()==1){
            permissionRequestFlag.set(0);
            AppPreferences.incrementPermissionRequestCount();
        }
    }
    private void markPermissionRequested(){
        permissionRequestFlag.set(1);
    }
    /**
     * Hides both permission panels. Without selected hobbies it opens PreferenceChoiceActivity and
     * finishes. Otherwise it binds the splash views and starts the watchdog, then either leaves at
     * once when MainActivity has pending work or loads the splash.
     */
    private void proceedToNextStep() {
        InitUmengStatTask.init(this, SupperApplication.getChannelName());
        hideP1Layout();
        hideP2Layout();
        if (!AppPreferences.isHobbySelected()) {
            int tag = getLaunchState();
            if (tag != -1) {
                runLoadTask(tag);
            } else {
                statViewTarget(AppConfig2.STAT("跳转至偏好先择_A"));

                Intent intent=PreferenceChoiceActivity.createIntent(this,createPageConfig());
                SupperActivity.attachPageHistoryFor(intent,GuideActivity.class.getName(),getIntent());

                //from_url_params
                SupperActivity.putFromUrlParams(intent,splashConfig!=null? JsonUtil.getGson().toJson(splashConfig):null);

                startActivity(intent);
                finish();
            }
            return;
        }
        // From here on, onResume and onPause manage the watchdog ticks.
        splashEnabled = true;
        tvAD = findViewById(R.id.act_guide_advert_flag_tv);
        tvAD.setVisibility(View.INVISIBLE);

        timeSkipText = findViewById(R.id.act_guide_time_flag_tv);
        timeSkipText.setOnClickListener(this);

        splashImage = findViewById(R.id.act_guide_splash_iv);
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        splashImage.setBackgroundColor(Color.WHITE);
        // Without existing params the image fills its parent; with them it is sized to the stored
        // screen width and height.
        ViewGroup.LayoutParams lp = splashImage.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lp.width = SupperApplication.getScreenWidth();
            lp.height = SupperApplication.getScreenHeight();
        }
        splashImage.setLayoutParams(lp);
        splashImage.setOnClickListener(this);
        handler.sendEmptyMessageDelayed(0x10003, 1000);
        adContainer=(ViewGroup)findViewById(R.id.act_guide_advert_container_tt);
        bottomLayout= findViewById(R.id.act_guide_bottom_layout);
        bottomLayout.setVisibility(View.VISIBLE);

        // Pending work queued in MainActivity skips the splash entirely.
        if(MainActivity.getPendingWorkCount()>0){
            jumpToNext("1");
        }else{
            showRandomImage2();
        }
    }

    /**
     * After the task finishes, with or without success, MainActivity opens on tab 1 with the
     * hobby-choice flag, and this activity finishes.
     */
    private void runLoadTask(int tag) {
        BookHobbySelectAddTask task = new BookHobbySelectAddTask(this, tag) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Intent it = MainActivity.createIntentForTab(GuideActivity.this, 1);
                it.putExtra("is_from_hobby_choice", true);
                startActivity(it);
                finish();
            }
        };
        task.execute();

    }

    /**
     * Ad countdown length in seconds: 5 without server config. Otherwise A27a is clamped to 1..10
     * and raised to at least 5, so the result is 5..10: 3 gives 5, 7 gives 7, 15 gives 10.
     */
    private int getAdDuration() {
        AppConfig ac = null;
        try {
            ac = AppPreferences.getServerConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int dr = 5;
        if (ac != null) {
            dr = ac.getA27a();
            if (dr > 10) {
                dr = 10;
            } else if (dr <= 0) {
                dr = 1;
            }
            dr = Math.max(dr, 5);
        }
        return dr;
    }

    /**
     * Filled on the first recordPageView call and never cleared, so screen_advertising_PV is sent
     * once per instance.
     */
    private final HashMap<String, String> pvParams = new HashMap<>();

    /**
     * Runs on every resume. It acts only when an SDK proxy exists and an ad was shown or clicked,
     * so returning to this screen after that ends the splash.
     */
    private void resumeAdJump() {
        if (advProxy == null) {
            return;
        }
        if (adShownCount > 0) {
            jumpToNext("13");
        } else if (adClickCount > 0) {
            jumpToNext("13_tt_old");
        }
    }


    private void hideP1Layout() {
        findViewById(R.id.act_guide_p1_layout).setVisibility(View.GONE);
    }

    private void hideP2Layout() {
        findViewById(R.id.act_guide_p2_layout).setVisibility(View.GONE);
    }

    /**
     * Marks each permission that can still be asked for; a permanently denied one gets no mark.
     * hasPhonePermission and hasStoragePermission only feed the log, and the button goes back
     * through startRequestPermission3.
     */
    private void updateP1Layout2(String from) {

        View p1Layout = findViewById(R.id.act_guide_p1_layout);
        View iv1 = p1Layout.findViewById(R.id.act_guide_p1_layout_iv_1);
        View iv2 = p1Layout.findViewById(R.id.act_guide_p1_layout_iv_2);
        boolean hasPhonePermission = false, hasStoragePermission = true;
        // Permissions that can still be asked for. This list only feeds the stat records of this
        // panel.
        final List<String> pendingList=new ArrayList<>();

        List<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.READ_PHONE_STATE");
        if (EasyPermissions.hasPermissions(this, permissions.get(0))) {
            iv1.setVisibility(View.GONE);
            hasPhonePermission = true;
        } else {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
                iv1.setVisibility(View.GONE);
            } else {
                iv1.setVisibility(View.VISIBLE);
                pendingList.addAll(permissions);
            }
        }
        permissions = new ArrayList<String>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        if (EasyPermissions.hasPermissions(this, permissions.get(0))) {
            iv2.setVisibility(View.GONE);
        } else {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
                iv2.setVisibility(View.GONE);
            } else {
                iv2.setVisibility(View.VISIBLE);
                pendingList.addAll(permissions);
            }
            hasStoragePermission = false;
        }
        Logger.e("PERMISSIONS_FLAG","updateP1Layout(),电话权限="+hasPhonePermission+",SD卡权限="+hasStoragePermission+",from="+from);
        // With a stored count of 1 or more, startRequestPermission3 starts the views instead of
        // prompting again.
        p1Layout.findViewById(R.id.act_guide_p1_layout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatUploader.addToDB2(buildPageStat(ActionType.click,permissionsParam(pendingList), PageName.page_self.name(), "权限说明弹窗").addParamForAction("title", "开启"));
                startRequestPermission3("updateP1Layout()->onClick()");
            }
        });
        p1Layout.setVisibility(View.VISIBLE);
        StatUploader.addToDB2(buildPageStat(ActionType.view,permissionsParam(pendingList), PageName.page_self.name(), "权限说明弹窗").addParamForAction("title", "开启"));
        findViewById(R.id.act_guide_p2_layout).setVisibility(View.GONE);
    }

    /**
     * Returns null for null or empty input. Otherwise the brackets are removed from the Gson array
     * text and known permission names become short labels:
     * ["android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE"] becomes
     * "电话","储存", quotes kept.
     */
    public static Map<String,String> permissionsParam(List<String> permissions){
        if(permissions==null || permissions.size()==0) return null;
        Map<String,String>pm=new HashMap<>();
        try{
            String vdesc= JsonUtil.getGson().toJson(permissions);
            vdesc=vdesc.replace("[","").replace("]","");
            vdesc=vdesc.replace("android.permission.READ_PHONE_STATE","电话");
            vdesc=vdesc.replace("android.permission.WRITE_EXTERNAL_STORAGE","储存");
            vdesc=vdesc.replace("android.permission.ACCESS_FINE_LOCATION","定位");
            vdesc=vdesc.replace("android.permission.ACCESS_COARSE_LOCATION","定位");
            pm.put("permissions",vdesc);
        }catch (Exception e){
            e.printStackTrace();
        }
        return pm;
    }

    /**
     * Action params are stored as JSON only when given; a null at_params leaves them unset.
     */
    private StatRecord buildPageStat(ActionType at,Object at_params,String target,String page){
        StatRecord stat=StatRecord.getNewInstance();
        stat.setPage(page);
        stat.setParentPage(null);
        stat.setAction(at.name());
        if(at_params!=null){
            stat.setActionParams(JsonUtil.getGson().toJson(at_params));
        }
        stat.setTarget(target);
        return stat;
    }

    /**
     * Lists permissions that are both missing and permanently denied, and picks the icon for both,
     * phone only or storage only, hiding it otherwise. The button opens this app's system settings
     * page with request code 7534, which onActivityResult handles.
     */
    private void updateP2Layout2(String from) {
        View p2 = findViewById(R.id.act_guide_p2_layout);
        boolean phoneDenied = false, storageDenied = false;
        final List<String> pendingList=new ArrayList<>();

        List<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.READ_PHONE_STATE");
        if (!EasyPermissions.hasPermissions(this, permissions.get(0))
                && EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
            pendingList.addAll(permissions);
            phoneDenied = true;
        }

        permissions = new ArrayList<String>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        if (!EasyPermissions.hasPermissions(this, permissions.get(0))
                && EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
            pendingList.addAll(permissions);
            storageDenied = true;
        }
        Logger.e("PERMISSIONS_FLAG","updateP2Layout(),a="+phoneDenied+",b="+storageDenied+",from="+from);
        ImageView iconApply=(ImageView)p2.findViewById(R.id.act_guide_p2_layout_iv);
        if(phoneDenied && storageDenied){
            iconApply.setImageResource(R.drawable.p_ab);
        }else if(phoneDenied){
            iconApply.setImageResource(R.drawable.p_a);
        }else if(storageDenied){
            iconApply.setImageResource(R.drawable.p_b);
        }else{
            iconApply.setVisibility(View.GONE);
        }

        p2.findViewById(R.id.act_guide_p2_layout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUploader.addToDB2(buildPageStat(ActionType.click,permissionsParam(pendingList), PageName.page_self.name(), "权限说明弹窗").addParamForAction("title", "去开启"));
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, 7534);
            }
        });

        p2.setVisibility(View.VISIBLE);
        StatUploader.addToDB2(buildPageStat(ActionType.view,permissionsParam(pendingList), PageName.page_self.name(), "权限说明弹窗").addParamForAction("title", "去开启"));
        // Only one of the two panels is visible at a time.
        findViewById(R.id.act_guide_p1_layout).setVisibility(View.GONE);

    }

}
