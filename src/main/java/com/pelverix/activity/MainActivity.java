/*
 * Hosts the app's four-tab main screen (shelf, selected, recharge, mine) and serves as a
 * process-wide hub: its static fields hold ad runnables, queued landing targets and chapter-open
 * works, tab and same-tab listeners, and download listeners that other screens read or fill.
 * onCreate builds the tabs, starts SettingService and several background tasks, then chains the
 * update check, the promo popup and the ad setup. onResume runs queued work or landings and
 * triggers cloud sync by sending an event to itself. Each popup (update, promo, clipboard code,
 * push permission, recharge) is wrapped in a ScheduledTask subclass, queued in TaskDispatcher, and
 * marked complete from its dialog's callbacks. Login, order and navigation requests arrive as
 * AppEvent codes in executeEvent.
 */
package com.pelverix.activity;

import commonutil.ApkInstaller;
import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.UITask;
import com.core.sdk.core.ViewSizeListener;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskService;
import commonutil.ClipboardHelper;
import com.core.sdk.task.TaskType;
import com.core.sdk.ui.TabAcitivty;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.account.AccountHelper;
import com.pelverix.adt.AdvProxyByC2CNoraml;
import com.pelverix.adt.AdvProxyByC2CVideo;
import com.pelverix.adt.AdvProxyByChapterPageV2;
import com.pelverix.adt.AdvProxyByChapterPageVer;
import com.pelverix.adt.AdvProxyScheduler;
import com.pelverix.adt.ReaderPageForSelf;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.audio.PlayerControl;
import com.pelverix.base.AppConfig;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReaderStyle;
import com.pelverix.fragment.BookCityFragment;
import com.pelverix.fragment.BookHotFragment;
import com.pelverix.fragment.BookLibraryFragment;
import com.pelverix.fragment.BookSearchFragmentNew;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.RechargeFragment;
import com.pelverix.fragment.ShortEssayFragment;
import com.pelverix.fragment.SocialFragment;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.ChapterOpenTask;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.PassCodeInfo;
import com.pelverix.model.PopupItem;
import com.pelverix.model.PromoItem;
import com.pelverix.model.ReadConfig;
import com.pelverix.model.UserInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VersionCheckResult;
import com.pelverix.model.VersionInfo;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.task.BackgroundInitTask;
import com.pelverix.task.CheckAppUpdateTask;
import com.pelverix.task.CheckClipboardSXTask;
import com.pelverix.task.CheckClipboardTask;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.CheckSelfValidTask;
import com.pelverix.task.FontThemeLoadTask;
import com.pelverix.task.ReadStyleLoadTask;
import com.pelverix.task.UserCloudUpdateLocalProgressTask;
import com.pelverix.task.UserCloudUpdateProgressTask;
import com.pelverix.task.UserNotesUploadTask;
import com.pelverix.task.AdvFlagTask;
import com.pelverix.task.AdvPosListTask;
import com.pelverix.task.DownloadFileTask;
import com.pelverix.task.RechargeOrderTask;
import com.pelverix.task.RefreshUserInfoTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.task.conf.InvitationCodeTask;
import com.pelverix.task.conf.LoadAdvConfigTask;
import com.pelverix.task.hotfg.LoadBookShelfHuoDongTask;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.AppInitializer;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BookGroup;
import com.pelverix.util.BookImporter;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ForegroundGuideManager;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.util.PathUtil;
import com.pelverix.util.PermissionUtil;
import com.pelverix.util.SkinColors;
import com.pelverix.util.WindowOverlayUtil;
import com.pelverix.util.old.FileNameUtil;
import com.pelverix.widget.MyAppWidgetProviderNew;
import com.pelverix.widget.jf.InflaterFactory;
import app.api.ApiClient;
import app.api.ConfigManager;
import app.dialog.ShieldBackDialog;
import dialog.ConfirmDialog;
import app.download.FileDownloader;
import app.stats.StatUploader;
import app.stats.TimedCode;
import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;
import ads.AdvConfigs;
import ads.AdvPosition;
import ads.AdvPositionList;
import recharge.RechargeItem;
import com.pelverix.core.ThemeManager;
import dispatch.ScheduledTask;
import dispatch.TaskDispatcher;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADStyle;
import com.yq.adt.ADUtil;
import com.yq.adt.Adv_Type;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

/**
 * 主入口Activity
 */
public class MainActivity extends TabAcitivty implements View.OnClickListener {
    /**
     * Set true in onResume and false in onDestroy, not in onPause. It therefore reports that a
     * main screen has resumed at least once and has not yet been destroyed, even while paused.
     */
    private static boolean visible;
    /** 当前下载任务列表 */
    private static final List<DownloadListener> downloadTasks = new ArrayList<>();
    /**
     * Static, so registrations outlive a single activity instance. onCreate and onDestroy clear
     * it, and while it is empty onTabChanged(int) replays the change every 1500 ms.
     */
    private static List<TabChangeListener> tabChangeListeners=new ArrayList<>();
    /**
     * Shared by createTempUser and createTempUserBySelf so only one temp-user login runs at a
     * time. Each task's onFinally resets it, whether the login worked or not.
     */
    private static final AtomicBoolean tempUserCreating = new AtomicBoolean(false);
    /**
     * Tags of tabs that still show the daily red point. buildShowReadPointMap fills it, and
     * onTabChanged(String) removes a tag once that tab is chosen.
     */
    private static Map<String,String> readPointMap=new HashMap<String, String>();
    /** 最后一次同步阅读进度时间 **/
    private static volatile AtomicLong lastCheckTime=new AtomicLong(0);
    /**
     * Written as 2 by resetTabState and read by getTabState; nothing else in this class changes
     * it.
     */
    private static volatile int tabState=0;
    /**
     * Height reported by calcViewSize for the bottom bar. It stays 0 until then, and
     * getBottomBarHeight falls back to 49 dp.
     */
    private static volatile int bottomBarHeight=0;
    /**
     * Filled after the tab widget's first layout pass by the runnable posted in onCreate. It stays
     * 0 until then.
     */
    private static volatile int tabWidgetHeight=0;
    /**
     * Landing targets queued by enqueueLand. consumeLands drains all of them at once, on resume,
     * on a new intent, or on WHAT_OPEN_PENDING_LANDS.
     */
    private static final LinkedList<JumpTarget> pendingLands =new LinkedList<>();
    /**
     * Never cleared here, so every listener ever added receives each same-tab click.
     */
    private static List<TabSameClickListener> tabSameClickListeners=new ArrayList<TabSameClickListener>();
    /**
     * Reader between-chapter ads built by initPageAdRunnable: SDK proxies for horizontal and
     * vertical pages, or a ReaderPageForSelf when self-served items have quota. They are static so
     * the reading screen can reach them through the getters after this screen moves on.
     */
    private static volatile ADRunnable pageAd=null;
    private static volatile ADRunnable pageVerAd =null;
    /**
     * Pairs pageAd and pageVerAd. It is rebuilt on every SDK-path run of initPageAdRunnable.
     */
    private static volatile AdvProxyScheduler adScheduler=null;
    /**
     * Assigned by initVideoPageAdRunnable only when the chosen network type is tt.
     */
    private static volatile ADRunnable videoPageAd=null;
    /** 阅读器多广告（C2C）模式 **/
    private static volatile ADRunnable c2cVideoAd=null;
    private static volatile ADRunnable c2cNormalAd=null;

    /**
     * 0 until getAdByWifi has checked the network, then 1. wifiConnected keeps the result of that
     * one check for the rest of the process.
     */
    private static AtomicInteger wifiCheckState=new AtomicInteger(0);
    private static AtomicBoolean wifiConnected=new AtomicBoolean(false);

    /**
     * Read by getFragmentAd and getSecondaryAd, and emptied of views in removeAllAds; nothing in
     * this class assigns them.
     */
    private static volatile ADRunnable fragmentAd=null;
    private static volatile ADRunnable secondaryAd=null;
    /** 精选页卡片广告 **/
    private static volatile ADRunnable bookCityCardAd=null;
    /**
     * Chapter-open works queued by addWork. onResume runs at most one per resume through
     * consumeWork, ahead of any landings.
     */
    private static final LinkedBlockingQueue<ChapterOpenTask> pendingWorks=new LinkedBlockingQueue<>();

    /**
     * Pass-code dialog from showSxPassCodeDialog. Its dismiss listener completes sxPopup.
     */
    private AlertDialog sxPassDialog;
    /**
     * This field and bottomLayoutView are injected from the same layout id. calcViewSize measures
     * this one, while setBottomBarHidden toggles the other.
     */
    @InjectView(R.id.act_tabhost_bottom_layout) View bottomLayout;
    private WebView payWebView;
    @InjectView(R.id.act_tabhost_bottom_layout_jian_bian) View bottomGradientLayout;
    @InjectView(R.id.act_tabhost_bottom_layout) View bottomLayoutView;
    View guideLayout;
    GifImageView yyAdImage;
    @Inject volatile AccountManager accountManager;
    /**
     * ScheduledTask wrappers, one per popup kind. Each is registered with TaskDispatcher when its
     * data is ready and completed from the matching dialog's callbacks.
     */
    HuoDongPopupTask huoDongPopup;
    AppUpdateTask updatePopup;
    SxPassCodeTask sxPopup;
    PushPermissionTask pushPermissionTask;
    /**
     * Tag of the tab last accepted by onTabChanged(String). It is used to switch back when a tab
     * opens a web page instead.
     */
    private String currentTabTag;
    private AlertDialog updateDialog;
    private boolean firstTabChange=true;
    /**
     * The listener whose tab index matched the last onTabChanged(int). PageTracker resumes and
     * pauses it along with the activity.
     */
    private volatile TabChangeListener currentTabListener=null;
    /**
     * True from onPause until the next onResume.
     */
    private boolean paused=false;
    /**记录第一次按返回时间**/
    private long lastBackPressTime =0;
    /** 按键处理器列表 */
    private final LinkedHashMap<String,KeyDownHandler> keyDownHandlers=new LinkedHashMap<>();
    /**
     * First item returned by LoadBookShelfHuoDongTask, plus its loaded image; showHuoDongDialog
     * uses both.
     */
    private PopupItem huoDongData=null;
    private Bitmap huoDongBitmap=null;
    /**
     * Set once an update popup is queued. After that, checkAppUpdate leaves the promo popup to
     * onUpdateCancel.
     */
    boolean appUpdateShown=false;
    /**
     * Re-entry guards for the two clipboard checks. A check does not start while the previous one
     * is still running, and each task's onFinally clears its own flag.
     */
    private boolean sxCheckRunning=false;
    private boolean clipboardCheckRunning=false;
    private ADCallback pageAdCallback=null;
    /**
     * Active self-served promo items for the between-chapter slot, kept from the last
     * initPageAdRunnable run.
     */
    List<PromoItem> validAdList=null;
    /**
     * Re-attached to videoPageAd by removeAllAds on each resume.
     */
    private ADCallback videoAdCallback=null;
    private ADCallback fragmentAdCallback=null;
    /**
     * Re-attached to secondaryAd by removeAllAds; nothing in this class assigns it.
     */
    private ADCallback secondaryAdCallback=null;
    private boolean gifAdLoaded=false;
    /**
     * Set as soon as loadBottomRightAd sends its list request, so loadBottomRightAdOnce does not
     * send a second one.
     */
    private boolean bottomRightAdStarted=false;
    private final String bottomRightAdTag="loadBottomRightYYAd";
    /**
     * True while the RefreshUserInfoTask from loadRecDiscount is running.
     */
    boolean recDiscountLoading=false;
    RechargePopup rechargePopup=null;
    /**
     * True from the start of startWapPay until its order task's onFinally. A second tap while an
     * order is pending is ignored.
     */
    private boolean wapPayRunning=false;

    public static Intent createIntent(Context ctx) {
        // A null context falls back to the application instance. Without a tab_index extra, both
        // onCreate and onNewIntent land on tab 0.
        if (ctx == null) {
            ctx = SupperApplication.getInstance();
        }
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createIntentForTab(Context ctx, int tabIndex) {
        // tabIndex follows the order of addTab in onCreate: 0 shelf, 1 selected, 2 recharge, 3
        // mine.
        if (ctx == null) {
            ctx = SupperApplication.getInstance();
        }
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("tab_index", tabIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /** 创建精选页面的Intent **/
    public static Intent createCityIntent(Context ctx) {
        // Index 1 is the second tab added in onCreate, BookCityFragment.
        if (ctx == null) {
            ctx = SupperApplication.getInstance();
        }
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_index", 1);
        return intent;
    }

    /** 在新任务中创建精选页面的Intent **/
    public static Intent createClearTopCityIntent(Context ctx) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen,
        // including the application fallback used here.
        if (ctx == null) {
            ctx = SupperApplication.getInstance();
        }
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tab_index", 1);
        return intent;
    }

    // Not isResumed(): a static method may not hide Activity.isResumed().
    public static boolean isAlive() {
        return visible;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_tabhost_main;
    }
    
    @Override
    protected int getItemTabLayout() {
        return R.layout.item_tab_main;
    }
    
    @Override
    protected boolean getNeedDestoryOnTabChanged() {
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // On Lollipop and later the window draws its own bars and lays out behind the status bar.
        // onStatusBarTabChanged then sets the color and top padding for each tab.
        if (DroidUtil.isAtLeastLollipop()) {
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // Clears the support-library fragment state in the bundle before super.onCreate, so old
        // fragments are not restored on top of the new tabs. The tab index is still read from the
        // same bundle further down.
        if(savedInstanceState!=null){
            try{savedInstanceState.putParcelable("android:support:fragments",null);}
            catch(Exception ex){ex.printStackTrace();}
        }
        super.onCreate(savedInstanceState);
        /**阻塞加载启动任务列表**/
        AppInitializer.getInstance().initTasks();
        // Runs a reflective hook on legacy platforms only; failures are only printed.
        connectHw();
        AppPreferences.resetGuideFlag();

        guideLayout=findViewById(R.id.act_tabhost_guide_layout);
        yyAdImage=(GifImageView)findViewById(R.id.act_tabhost_yy_ad);
        yyAdImage.setOnClickListener(this);

        // Creates a temp user if none is stored. Either way checkClipboard follows, right away
        // when a user exists or from the login task's onFinally.
        createTempUserBySelf(this, 1);

        // Drops download listeners left over from an earlier main screen in the same process.
        downloadTasks.clear();
        // Widget launch intents are handled before the tabs are built.
        MyAppWidgetProviderNew.handleIntent(getIntent());
        SupperActivity.handleWidgetIntent(getIntent());
        SupperActivity.noopActivityHook(this);
        SupperApplication.setMainActivity(this);
        // Runs while the main screen lives (onMainDestroy stops it): saves books, progress and styles.
        startService(new Intent(this, SettingService.class));

        // Theme changes reach the root view from here until onDestroy detaches it.
        ThemeManager.getInstance().attachView(getGlobalView());
        checkSelfValid();
        // Drops listeners left over from a previous instance before the new tabs are added.
        clearTabChangeListeners();
        FontThemeLoadTask.populateThemes();
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        // A saved index wins over the launch extra. For example, extra 2 with saved 1 opens tab 1.
        int tabIndex = getIntent().getIntExtra("tab_index", 0);
        if (savedInstanceState != null) {
            tabIndex = savedInstanceState.getInt("tabIndex", 0);
        }

        // For a non-zero start tab, the host's private current-tab field is set to 0 by reflection
        // before any tab is added, so adding tabs does not select tab 0 on its own. Failures are
        // only printed.
        if (tabIndex != 0) {
            try {
                Field field = mTabHost.getClass().getDeclaredField(
                        "mCurrentTab");
                field.setAccessible(true);
                field.setInt(mTabHost, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Stores the running version code whenever it differs from the last one recorded.
        int versionCode = SettingService.getVersionCode();
        if (versionCode != AppPreferences.getLastInstallVersionCode()) {
            AppPreferences.setLastInstallVersionCode(versionCode);
        }

        // Each selector shows the pressed image when the tab is pressed or selected, and the
        // normal image otherwise.
        StateListDrawable bookshelfDrawable = createTabIconSelector(this,
                R.drawable.ic_bookshelf_nor, R.drawable.ic_bookshelf_pressed);
        StateListDrawable bookhotDrawable = createTabIconSelector(this,
                R.drawable.ic_hot_nor, R.drawable.ic_hot_pressed);
        StateListDrawable rechargeDrawable = createTabIconSelector(this,
                R.drawable.ic_recharge_nor, R.drawable.ic_recharge_pressed);
        StateListDrawable znzDrawable = createTabIconSelector(this,
                R.drawable.ic_znz_normal, R.drawable.ic_znz_pressed);

        // This order fixes the tab indices used across the app: 0 shelf, 1 selected, 2 recharge, 3
        // mine.
        addTab("书架", bookshelfDrawable, 0, BookShelfFragment.class, null);
        addTab("精选", bookhotDrawable, 0, BookCityFragment.class, null);
        addTab("充值", rechargeDrawable, 0, RechargeFragment.class, null);
        addTab("我的", znzDrawable, 0, UserCenterFragment.class, null);

        // Caches the bar height for getBottomBarHeight once the view has been laid out.
        calcViewSize(bottomLayout, new ViewSizeListener() {
            @Override
            public void onViewSizeConfirmed(View view, int width, int height) {
                bottomBarHeight = height;
            }
        });

        // Setting the field to -1 makes the requested index differ from the stored one, so
        // setTabIndex goes through a full switch.
        if (tabIndex != 0) {
            try {
                Field field = mTabHost.getClass()
                        .getDeclaredField("mCurrentTab");
                field.setAccessible(true);
                field.set(mTabHost, -1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        setTabIndex(tabIndex);

        // Remembered so onTabChanged(String) can switch back to it when a tab opens a web page
        // instead.
        currentTabTag = mTabHost.getCurrentTabTag();

        onTabIndexChanged(tabIndex);

        // Loads the reader style and hands it to BookReadingActivityNew for the reading screen.
        new ReadStyleLoadTask(SupperApplication.getInstance()) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                applyReadStyle((ReaderStyle) o);
            }

            protected void applyReadStyle(ReaderStyle style) throws Exception {
                BookReadingActivityNew.setReaderConfig(style);
            }
        }.execute();
        // The server's app configs (keys, secrets) are fetched at the start, for the screens that read them.
        new BackgroundInitTask(this) {
        }.execute();
        // Sends WHAT_UPPER_L to this screen's own handler one second after creation.
        int updateWhat = SettingService.WHAT_UPPER_L;
        sendEmptyMessageDelayed(updateWhat, 1000);

        // Posted so the height is read after layout. getMeasuredHeight is the fallback when
        // getHeight is still 0.
        mTabWidget.post(new Runnable() {
            @Override
            public void run() {
                tabWidgetHeight = mTabWidget.getHeight();
                if (tabWidgetHeight <= 0) {
                    tabWidgetHeight = mTabWidget.getMeasuredHeight();
                }
            }
        });
        // When landings or works are queued, the update check, and the promo popup that follows
        // it, are skipped for this creation.
        boolean hasPendingLands = pendingLands.size() > 0;
        boolean hasPendingWorks = pendingWorks.size() > 0;

        if (!hasPendingLands&&!hasPendingWorks) {
            checkAppUpdate();
        }
        SupperApplication.submitStats();
        // Acts only for the three channel names checked inside.
        commitLostGooglePayOrders();
        UserInfo userInfo = AppPreferences.getUserInfo();
        // New users get no floating bottom-right ad here, and loadBottomRightAdOnce also skips
        // them.
        if (userInfo == null || !userInfo.isNewUser()) {
            loadBottomRightAd();
        }
        // Loads the ad flags and the ad config when they are missing, then starts the ad
        // runnables.
        startAdConfCheck();
        // The config value is multiplied by 1000, so 5 becomes a 5000 ms guide delay.
        int a26 = AppPreferences.getUmengConfig().getA26();
        ForegroundGuideManager.getInstance().setDelay(a26 * 1000);

        // Refreshes user info. The guard flag keeps overlapping calls down to one request.
        loadRecDiscount();
    }

    /**
     * 根据当前tab设置状态栏
     *
     * @param tabIndex
     */
    public void onStatusBarTabChanged(int tabIndex) {
        // Both guards stop at API 21, which setStatusBarColor in setStatusBarStyle needs.
        if (!DroidUtil.isAtLeastLollipop()) {
            return;
        }
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Logger.e("MainActivity", "handOnTabChangedForStatusBar(),tabIndex="
                + tabIndex);
        // Tab 0 keeps its content under the status bar and uses the themed color. Tab 3 also has
        // no padding and sets color 0, which is fully transparent. Every other tab pads the host
        // down by the status bar height; for example, a 72 px status bar gives 72 px of top
        // padding.
        if (tabIndex == 0) {
            int statusHeight = 0;
            int statusColor = DroidUtil.getStatusBarColor(true);
            setStatusBarStyle(statusHeight, statusColor);
        } else if (tabIndex == 3) {
            int statusHeight = 0;
            int statusColor = 0;
            setStatusBarStyle(statusHeight, statusColor);
        } else {
            int statusHeight = getStatusBarHeight(this);
            int statusColor = DroidUtil.getStatusBarColor(true);
            setStatusBarStyle(statusHeight, statusColor);
        }
    }
    /**
     * 设置状态栏样式
     */
    public void setStatusBarStyle(int statusHeight, int statusColor) {
        // The padding shifts the whole tab host, bottom bar included. The background takes the
        // skin's action-bar color so the padded strip matches.
        mTabHost.setPadding(0, statusHeight, 0, 0);
        mTabHost.setBackgroundColor(SkinColors.getActionBarBackground());
        getWindow().setStatusBarColor(statusColor);
    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
        /** 阅读节点控制 **/
        if(readPointMap!=null&&readPointMap.size()>0&&readPointMap.containsKey(tabId)){
            AppPreferences.markRedPointDate(tabId);
            readPointMap.remove(tabId);
        }
        // Clears the red point on the tab that is now current.
        hideCurrentRedPoint();
        try{
            // Any tab change stops the Wi-Fi upload service; errors from stopping it are ignored.
            WifiUploadService.stop(this);
        }catch(Exception ex){}
        // Each tab change tries temp-user creation again if none exists yet.
        createTempUserBySelf(this, 2);
        ReadConfig hexParams = ConfigManager.getReadConfig();
        // When the social tab is configured with open type 2, it opens a web page instead of
        // switching. The host goes back to the previous tag, and currentTabTag keeps the old
        // value.
        if (hexParams != null && SocialFragment.class.getSimpleName().equalsIgnoreCase(tabId) && hexParams.getOpenType() == 2) {
            mTabHost.setCurrentTabByTag(currentTabTag);
            startActivity(WebViewActivity.createIntent(this, hexParams.getItemText(), hexParams.getPageUrl(), false));
        } else {
            currentTabTag = tabId;
        }

        // Maps fragment simple names to the Chinese labels used in the stat record. Other tags,
        // such as those of RechargeFragment and UserCenterFragment, are sent unchanged.
        if (tabId.equalsIgnoreCase(BookShelfFragment.class.getSimpleName())) {
            tabId = "书架";
        } else if (tabId.equalsIgnoreCase(BookCityFragment.class.getSimpleName())) {
            tabId = "精选";
        } else if (tabId.equalsIgnoreCase(ShortEssayFragment.class.getSimpleName())) {
            tabId = "短篇";
        } else if (tabId.equalsIgnoreCase(BookLibraryFragment.class.getSimpleName())) {
            tabId = "书库";
        } else if (tabId.equalsIgnoreCase(BookSearchFragmentNew.class.getSimpleName())) {
            tabId = "发现";
        }

        StatRecord addParamForAction = createStatRecord(ActionType.click, null, "tabbar_item").addParamForAction("tabbar", tabId);
        StatUploader.addToDB(addParamForAction);
    }

    @Override
    protected void onTabChanged(int index) {
        super.onTabChanged(index);
        onTabIndexChanged(index);
        // With no listeners registered yet, the change is replayed through message 1111 after 1500
        // ms (see executeMessage). This repeats until a listener appears.
        if (tabChangeListeners.size() == 0) {
            Message message = new Message();
            message.what = 1111;
            message.arg1 = index;
            this.sendMessageDelayed(message, 1500);
        } else {
            // Every listener hears the selection. The one whose getTabIndex2 matches becomes
            // currentTabListener, updates the status bar and resumes page tracking, and the others
            // are paused. BookCityFragment is left out of both tracking calls.
            for (TabChangeListener listener : tabChangeListeners) {
                if(listener==null){
                    continue;
                }
                listener.onTabSelected(index);
                String tempTag=listener.getClass().getName();
                if(index == listener.getTabIndex2()){
                    onStatusBarTabChanged(index);
                    currentTabListener=listener;
                    if(!tempTag.equals(BookCityFragment.class.getName())){
                        PageTracker.onResume(listener,MainActivity.class.getSimpleName());
                    }
                }
                else{
                    if(!tempTag.equals(BookCityFragment.class.getName())){
                        PageTracker.onPause(listener,PageTracker.get_act_sr());
                    }
                }
            }
            // The first change that reaches listeners is not reported as a tab click.
            if (firstTabChange) {
                firstTabChange = false;
                return;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Tabbar_Click", index + "");
            DroidUtil.reportEventWithParams(this, "Tabbar_Click", map);
        }
    }

    /**
     * 获取当前的tabIndex
     *
     * @return
     */
    public int getCurrentTab() {
        return mTabHost.getCurrentTab();
    }

    @Override
    protected TabAcitivty.AnimationType getAnimationType() {
        return TabAcitivty.AnimationType.none;
    }

    public void selectTab(int tabIndex) {
        setTabIndex(tabIndex);
    }

    /**
     * 向友盟上报Event
     *
     * @param event
     */
    private void trackEvent(String event) {
        DroidUtil.reportEvent(this, event);
    }

    private void showAppUpdateDialog(VersionInfo ui) {
        // Returns without showing anything once the screen is being torn down.
        if (this.isSelfDestoryed() || isDestroyed() || isFinishing()) {
            return;
        }
        trackEvent("Update_PV");
        updateDialog = ShieldBackDialog.create(this);
        updateDialog.setCanceledOnTouchOutside(false);
        View dView = LayoutInflater.from(this).inflate(
                R.layout.layout_app_update, null);
        View vClose = dView.findViewById(R.id.layout_app_update_close);
        TextView updateTitle = (TextView) dView
                .findViewById(R.id.layout_app_update_ver);
        ListView updateDescList = (ListView) dView
                .findViewById(R.id.layout_app_update_desc);
        ImageView updateBtn = (ImageView) dView
                .findViewById(R.id.layout_app_update_btn);
        // A version description of 1.2.3 produces the title V1.2.3版本.
        updateTitle.setText("V" + ui.getVersionDesc() + "版本");
        updateDescList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.item_app_update_list, ui.getIntro()));
        final String url = ui.getUrl();
        // Type 1 is a forced update: the close button is hidden and back is shielded. Any other
        // type shows the close button, which runs onUpdateCancel.
        if (ui.getType() != 1) {
            /** 不是强制升级，就显示关闭按钮 **/
            vClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onUpdateCancel();
                }
            });
        } else {
            if (updateDialog instanceof ShieldBackDialog) {
                ((ShieldBackDialog) updateDialog).setShieldBack(true);
            }
            vClose.setVisibility(View.INVISIBLE);
        }
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                // Saves the download under PathUtil.intentDownloadPath as reader_new.apk. The
                // DownloadListener installs it once the file arrives.
                MainActivity.downloadApk(url, "reader_new.apk");
                MainActivity.this.trackEvent("Update_Done");
            }
        });
        ((ShieldBackDialog) updateDialog)
                .setOnKeyDownBackListener(new ShieldBackDialog.BackKeyListener() {
                    @Override
                    public boolean onBack() {
                        MainActivity.this.onUpdateCancel();
                        return true;
                    }
                });
        // The dialog is shown with a throwaway view, and then its window content is replaced by
        // dView, whose listeners were set above.
        updateDialog.setView(getLayoutInflater().inflate(
                R.layout.layout_app_update, null));
        updateDialog.show();
        Window w = updateDialog.getWindow();
        w.setContentView(dView);
        // Any dismissal, whether by button, close or back, completes updatePopup.
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                updatePopup.complete();
            }
        });
    }

    /**
     * 取消升级函数
     */
    private void onUpdateCancel() {
        // Records the close so this version is not offered again, unless it is forced or a newer
        // version resets the flag. It then loads the promo popup, which checkAppUpdate held back
        // while an update was queued.
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        AppPreferences.setAppUpdateClickedClose(true);
        loadHuoDong();
        trackEvent("Update_Cancel");
    }

    /**
     * 下载apk
     *
     * @param url
     * @param fileName
     */
    public static void downloadApk(String url, final String fileName) {
        // For example, reader_new.apk gives PathUtil.intentDownloadPath plus reader_new.apk.
        // startDownload rewrites the same bundle keys.
        final String savePath = PathUtil.intentDownloadPath + fileName;
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("file_name", fileName);
        data.putString("save_path", savePath);
        MainActivity.startDownload(url, new File(savePath), data);
    }

    public static void startDownload(final String url, final File file, Bundle data) {
        // Returns without a download when the URL does not parse, the file is null or has no
        // parent, or there is no default message sender. A missing parent directory is created
        // first.
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (uri == null) {
            return;
        }
        if (file == null) {
            return;
        }
        File parentDirectory = file.getParentFile();
        if (parentDirectory == null) {
            return;
        }
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }
        final String savePath = file.getAbsolutePath();
        final MessageSender sender = BaseApplication.getDefaultMessageSender();
        if (sender == null) {
            return;
        }
        // Any url, file name or save path entries in the caller's bundle are replaced with the
        // values for this download.
        if (data == null) {
            data = new Bundle();
        } else {
            data.remove("url");
            data.remove("file_name");
            data.remove("save_path");
        }
        data.putString("url", url);
        data.putString("file_name", file.getName());
        data.putString("save_path", savePath);
        // The apk_name query parameter names the download in toasts when present; otherwise the
        // file name does. For example, ...?apk_name=Demo shows Demo, while a URL without the
        // parameter shows reader_new.apk.
        String tempSmallApkName = uri.getQueryParameter("apk_name");
        if (StringUtil.isEmpty(tempSmallApkName)) {
            tempSmallApkName = file.getName();
        }
        data.putString("apk_name", tempSmallApkName);
        final DownloadListener listener = new DownloadListener(data);
        // Added before the task starts. The listener removes itself on success, error or cancel.
        downloadTasks.add(listener);
        final String apkName = tempSmallApkName;
        // Runs on the background task handler. The MD5 of the URL is the key looked up in
        // TaskService, so a second request for a download already running only shows a toast.
        BackgroundTask.getTaskHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtil.isAvailable(SupperApplication.getInstance())) {
                    ToastUtil.show(SupperApplication.getInstance(), "无网络连接，请检查网络");
                    return;
                }
                if(TaskService.isExistsFromPollTaskMap(Md5Util.toMd5(url))){
                    ToastUtil.show(SupperApplication.getInstance(),
                            "正在为您下载," + apkName);
                }
                else {
                    FileDownloader.createTask(sender, listener, url, savePath);
                    ToastUtil.show(SupperApplication.getInstance(),
                            "开始为您下载：『" + apkName + "』,请稍候...");
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        DroidUtil.notifyWaiTuiResume(this);

        boolean hasPendingLands=pendingLands.size()>0;
        boolean hasPendingWorks=pendingWorks.size()>0;
        // A queued chapter-open work takes precedence. Landings wait for a later resume, for
        // WHAT_OPEN_PENDING_LANDS, or for onNewIntent.
        if(hasPendingLands||hasPendingWorks){
            if(hasPendingWorks){
                consumeWork();
            }
            else if(hasPendingLands){
                consumeLands();
            }
        }

        this.paused=false;
        // Detaches ad views and re-attaches the saved callbacks before any ad reloads.
        this.removeAllAds();
        // Only a hint to the runtime, given after the ad views are dropped.
        System.gc();

        visible = true;

        MobclickAgent.onResume(this);
        AnalyticsHelper.onResume(this);

        // Sends WHAT_UPPER_W to this screen's own location. executeEvent turns it into
        // checkSyncOnResume, which limits itself to once every 20 minutes.
        AppEvent event = new AppEvent(getLocation(), SettingService.WHAT_UPPER_W);
        sendEvent(event);

        PageTracker.onResume(currentTabListener);

        // Asks the between-chapter ad to reload on every resume.
        if (getPageAd() != null) {
            getPageAd().reload();
        }
        // Each resume checks the clipboard for a pass code again, unless the previous check is
        // still running.
        checkClipboardSX();
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.paused = true;

        DroidUtil.notifyWaiTuiPause(this);

        MobclickAgent.onPause(this);
        AnalyticsHelper.onPause(this);
        // Pauses tracking of the listener that onTabChanged(int) last resumed.
        PageTracker.onPause(currentTabListener, PageTracker.get_act_sr());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Handlers registered through addKeyDownHandler get first refusal, in insertion order;
            // the first one that returns true consumes the key.
            if (keyDownHandlers.size() > 0) {
                for(KeyDownHandler handler:keyDownHandlers.values()){
                    if(handler.handleKeyDown(keyCode,event)){
                        return true;
                    }
                }
            }
            long lastClickTime = this.lastBackPressTime;
            long currentClickTime = System.currentTimeMillis();
            // Back must be pressed twice to exit. The first press, or any press more than 3500 ms
            // after the last, only shows a toast and stamps the time. For example, presses at
            // 10000 and 12000 ms exit, while presses at 10000 and 14000 ms both toast.
            if (lastClickTime == 0 || currentClickTime - lastClickTime > 3500) {
                ToastUtil.show(SupperApplication.getInstance(), "再按一次退出程序");

                this.lastBackPressTime = System.currentTimeMillis();
                return true;
            }
            // Before exiting, the widget is told that reading changed, the exit stat is stored,
            // audio stops, and System.exit(0) ends the process.
            Intent intent = new Intent("com.pelverix.WIDGET_READ_CHANGE");
            DroidUtil.sendExplicitBroadcast(this, intent, MyAppWidgetProviderNew.class);
            StatRecord addParamForAction = StatRecord.getNewInstance();
            addParamForAction.setPage(PageName.exit_app.name());
            addParamForAction.setTarget("物理返回_button");
            addParamForAction.setAction(ActionType.click.name());
            StatUploader.addToDB(addParamForAction);
            finish();
            AudioPlayService.stop(this);
            System.exit(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	SupperApplication.submitStats();

        // Playback is stopped only if it is running; errors are printed.
        downloadTasks.clear();
        UMShareAPI.get(this).release();

        MainActivity.visible = false;
        try {
            PlayerControl control = AudioPlayService.getInstance();
            if (control != null && control.isPlaying())
                control.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The shared page ad is destroyed and cleared, so the next main screen builds a new
            // one in initPageAdRunnable.
            if (getPageAd() != null) {
                getPageAd().destroy();
                pageAd = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ThemeManager.getInstance().detachView(getGlobalView());
        try {
            // Clears the V1 widget flag when it is set.
            if (AppPreferences.isWidgetFlagFromV1()) {
                AppPreferences.setWidgetFlagFromV1(false);
            }
            // Lets SettingService end the work it runs for the main screen.
            SettingService.onMainDestroy(this);

            ThemeManager.getInstance().release();
            // Key handlers and tab listeners are dropped, so nothing keeps this instance reachable
            // through them.
            clearKeyDownHandlers();

            clearTabChangeListeners();
            WindowOverlayUtil.hide();
            // An overlay duration above 0 is reported as one event carrying the version code and
            // the duration.
            long duration= WindowOverlayUtil.getShownDuration();
            if(duration>0){
                Map<String,String> OverlayUseTimeParams=new HashMap<>();
                OverlayUseTimeParams.put("version_code", SettingService.getVersionCode() + "");
                OverlayUseTimeParams.put("time", duration + "");
                MobclickAgent.onEventValue(SupperApplication.getInstance(), "EYE_COUNT_BY_USED_TIME", OverlayUseTimeParams, 1);
            }
            AppPreferences.setNewUserIsDouDong(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 添加按键处理器
     *
     * @param key
     * @param handler
     */
    public void addKeyDownHandler(String key,KeyDownHandler handler){
        // The handler stays until removeKeyDownHandler or onDestroy.
        keyDownHandlers.put(key,handler);
    }

    /**
     * 删除按键处理器
     *
     * @param key
     */
    public void removeKeyDownHandler(String key){
        keyDownHandlers.remove(key);
    }

    /**
     * 删除所有按键处理器
     */
    private void clearKeyDownHandlers(){
        keyDownHandlers.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 发送定位事件
     *
     * @param sender
     */
    public static void sendLocationEvent(MessageSender sender, EventScope source) {
        // Targets this screen's location with WHAT_UPPER_I. executeEvent then logs in again with
        // the first stored account.
        AppEvent event = new AppEvent(source, findLocation(MainActivity.class));
        event.setWhat(SettingService.WHAT_UPPER_I);
        sender.sendEvent(event);
    }

    public static void sendLoginWithLocationEvent(MessageSender sender, EventScope source,
                                                  EventScope target, String username, String password) {
        // Carries uid and pwd in the extras. executeEvent logs in again only when both are
        // non-blank. The caller picks the target scope.
        AppEvent event = new AppEvent(source, target);
        event.setWhat(SettingService.WHAT_UPPER_E);
        HashMap<String, String> extra = new HashMap<>();
        extra.put("uid", username);
        extra.put("pwd", password);
        event.setExtra(extra);
        sender.sendEvent(event);
    }

    public static void sendMessageEvent(MessageSender sender,
                                        EventScope source, String username, String password) {
        // Same payload as sendLoginWithLocationEvent, but aimed at this screen and sent as
        // WHAT_UPPER_J.
        AppEvent event = new AppEvent(source, findLocation(MainActivity.class));
        event.setWhat(SettingService.WHAT_UPPER_J);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("uid", username);
        data.put("pwd", password);
        event.setExtra(data);
        sender.sendEvent(event);
    }

    public static void sendOpenUserCenterEvent() {
        // Addressed to UserCenterFragment's location rather than to this activity.
        AppEvent event = new AppEvent(findLocation(UserCenterFragment.class),  SettingService.WHAT_G);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    public static void sendUpdateEvent() {
        // Goes to any scope.
        AppEvent event = new AppEvent(EventScope.any, SettingService.WHAT_UPPER_H);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    public static void sendOpenMainEvent() {
        // Asks a live main screen to drain pendingLands on its UI thread.
        AppEvent event = new AppEvent(findLocation(MainActivity.class), SettingService.WHAT_OPEN_PENDING_LANDS);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    public static void sendPushInitEvent() {
        // Goes to any scope; the main screen answers by queueing the push-permission popup.
        AppEvent event = new AppEvent(EventScope.any, SettingService.WHAT_PUSH_PERMISSION);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // Branches that touch the UI move to the UI thread with postRunOnUi. The account and
        // re-login branches run on the thread that delivers the event.
        if (event.getWhat() == SettingService.WHAT_PUSH_PERMISSION) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    MainActivity.this
                            .initPushTask();
                }
            });
        } else if (event.getWhat() == SettingService.WHAT_READ_TIME_EXCHANGE) {
            // The flag is stored before the dialog runs, even if the screen is gone by then.
            AppPreferences.setShowDuiHuanDialog(true);
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    MainActivity.this
                            .showReadTimeExchangeDialog();
                }
            });
        } else if (event.getWhat() == SettingService.WHAT_OPEN_PENDING_LANDS) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    MainActivity.this
                            .consumeLands();
                }
            });
        } else if (event.getWhat() == SettingService.WHAT_UPPER_I) {
            // Uses the first stored account. The password comes from AccountManager, or failing
            // that from the account's pwd user data, and both name and password must be non-blank
            // before reLogin runs.
            try {
                if (accountManager == null) {
                    accountManager = AccountManager.get(getApplicationContext());
                }
                Account[] accounts = AccountHelper.getAccounts(accountManager);
                Account usefullyAccount = null;
                if (accounts != null && accounts.length > 0) {
                    usefullyAccount = accounts[0];
                }
                if (usefullyAccount == null) {
                    return;
                }
                String username = usefullyAccount.name;
                String password = accountManager.getPassword(usefullyAccount);
                if (password == null || password.trim().length() == 0) {
                    password = accountManager.getUserData(usefullyAccount, "pwd");
                    if (password == null || password.trim().length() == 0) {
                        password = null;
                    }
                }
                if (username == null || username.trim().length() == 0) {
                    return;
                }
                if (password == null || password.trim().length() == 0) {
                    return;
                }
                reLogin(username, password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (event.getWhat() == SettingService.WHAT_UPPER_E) {
            // The extras come from sendLoginWithLocationEvent; a blank uid or pwd ends the branch.
            try {
                String username = (String) event.getExtra().get("uid");
                String password = (String) event.getExtra().get("pwd");
                if (username == null || username.trim().length() == 0) {
                    return;
                }
                if (password == null || password.trim().length() == 0) {
                    return;
                }
                reLogin(username, password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (event.getWhat() == SettingService.WHAT_UPPER_J) {
            try {
                // Same checks, applied to the extras from sendMessageEvent.
                String username = (String) event.getExtra().get("uid");
                String password = (String) event.getExtra().get("pwd");
                if (username == null || username.trim().length() == 0) {
                    return;
                }
                if (password == null || password.trim().length() == 0) {
                    return;
                }
                reLogin(username, password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (event.getWhat() == SettingService.WHAT_UPPER_N) {
            try {
                // The event data must parse as an int, or the exception is printed. The parsed tab
                // goes into the task bundle, while the intent started is createCityIntent.
                int tab = Integer.parseInt(event.getData().toString());
                final Bundle data = new Bundle();
                data.putInt("tab", tab);
                postRunOnUi(new UITask(this,data) {

                    @Override
                    public void run() {
                        startActivity(MainActivity.createCityIntent(this.getContext()));
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (event.getWhat() == SettingService.WHAT_UPPER_W) {
            // Sent to itself by onResume.
            checkSyncOnResume();
        } else if (event.getWhat() != SettingService.WHAT_UPPER_Z) {
            /** 有账号在其他地方登陆了会踢用户下线 **/
            if (event.getWhat() == SettingService.WHAT_AL) {
                // Shown when the account was signed in elsewhere. WHAT_AR shows a longer toast,
                // and WHAT_UPPER_Z or any other code does nothing.
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        ToastUtil.show(
                                context,
                                getString(R.string.connect_conflict));
                    }
                });
            } else if (event.getWhat() == SettingService.WHAT_AR) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        ToastUtil.show(
                                MainActivity.this,
                                "用户在其他设备上登录了账号，如需要通讯功能，需要您重新登录！");
                    }
                });
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing tab_index extra means tab 0, so an intent without the extra returns to the
        // shelf.
        setTabIndex(intent.getIntExtra("tab_index", 0));
        consumeLands();
        // The tab query parameter of a VIEW intent overrides the extra; for example, ...?tab=2
        // opens the recharge tab. A value that is not a number is printed and ignored.
        if ("android.intent.action.VIEW".equalsIgnoreCase(intent
                .getAction())) {
            try {
                String tab = intent.getData().getQueryParameter("tab");
                if (StringUtil.isEmpty(tab)) {
                    return;
                }
                this.setTabIndex(Integer.parseInt(tab));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        // Replays a tab change that onTabChanged(int) deferred while no listeners were registered.
        if (msg.what == 1111) {
            onTabChanged(msg.arg1);
        }
    }

    /**
     * 后台启动，重新登录一次
     *
     * @param username
     * @param password
     */
    private void reLogin(String username, String password) {
        // Shared by the three login events in executeEvent; each gets its own UserLoginTask tagged
        // reLogin.
        new UserLoginTask(this, username, password, "reLogin") {
            @Override
            protected boolean isOpened() {
                return false;
            }

        }.execute();
    }

    public static void sendOrderEvent(MessageSender sender, EventScope source,
                                      EventScope target, String orderNo) {
        AppEvent event = new AppEvent(source, target);
        // A blank order number sends the event without extras.
        if (StringUtil.isNotEmpty(orderNo)) {
            HashMap<String, String> orderData = new HashMap<String, String>();
            orderData.put("order_num", orderNo);
            event.setExtra(orderData);
        }
        event.setWhat(SettingService.WHAT_ORDER);
        sender.sendEvent(event);
    }

    public static void sendLoginEvent(MessageSender sender, EventScope source,
                                      EventScope target) {
        // Send failures are printed rather than thrown.
        try {
            AppEvent event = new AppEvent(source, target);
            event.setWhat(SettingService.WHAT_LOGIN);
            sender.sendEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void addTabChangeListener(TabChangeListener l){
        // Nulls are ignored. A listener added twice is called twice per change, since the list
        // allows duplicates.
        if(l==null){
            return;
        }
        tabChangeListeners.add(l);
    }

    public static void removeTabChangeListener(TabChangeListener l){
        if(l==null){
            return;
        }
        tabChangeListeners.remove(l);
    }

    public static void clearTabChangeListeners(){
        tabChangeListeners.clear();
    }

    public static void createTempUser(final Activity activity){
        // Does nothing when offline, when a user is already stored, or while another temp-user
        // login is running.
        if(!NetworkUtil.isAvailable(activity)){
            return;
        }
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            return;
        }
        if (tempUserCreating.get()) {
            return;
        }
        tempUserCreating.set(true);
        final String activityName = activity.getClass().getName();
        // Start, success and failure are logged as page stats under the caller's class name.
        // Success means a stored user with a non-empty id once the task ends.
        SupperApplication.addPageStat(activityName, AppConfig2.STAT("创建临时用户_开始"));
        UserLoginTask task = new UserLoginTask(activity, "", "", "createTempUser") {

            @Override
            protected void onSuccess(UserInfo2 userInfo) throws Exception {
                super.onSuccess(userInfo);
                UserLoadTask.trackLogin(userInfo, PageName.background, null, "临时用户", null);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempUserCreating.set(false);
                UserInfo userInfo = AppPreferences.getUserInfo();
                if (userInfo != null && !StringUtil.isEmpty(userInfo.getUserID())) {
                    SupperApplication.addPageStat(activityName, AppConfig2.STAT("创建临时用户_成功"));
                } else {
                    SupperApplication.addPageStat(activityName, AppConfig2.STAT("创建临时用户_失败"));
                }
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        };
        task.execute();
    }

    /**
     * 自己创建一个（如果没有的话）
     */
    private void createTempUserBySelf(final Context context,int from) {
        // Unlike createTempUser, there is no network check, and checkClipboard runs right away
        // when a user exists or after the login ends.
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            checkClipboard();
            return;
        }
        // If another creation is running, this call returns without checking the clipboard.
        if (tempUserCreating.get()) {
            return;
        }
        tempUserCreating.set(true);
        UserLoginTask task = new UserLoginTask(context, "", "", "createTempUserBySelf") {

            @Override
            protected void onSuccess(UserInfo2 userInfo) throws Exception {
                super.onSuccess(userInfo);
                UserLoadTask.trackLogin(userInfo, PageName.background, null, "临时用户", null);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                tempUserCreating.set(false);
                checkClipboard();
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        };
        task.execute();
    }

    private void checkSelfValid() {
        // Skipped in debug mode. A false result from CheckSelfValidTask calls BaseActivity.exit().
        if (AppConfig2.isDebugModel()) {
            return;
        }
        new CheckSelfValidTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleValidResult((Boolean) o);
            }
            protected void handleValidResult(Boolean valid) throws Exception {
                super.onSuccess(valid);
                if (!valid) {
                    BaseActivity.exit();
                }
            }
        }.execute();
    }

    @Override
    protected Map<String,String> buildShowReadPointMap() {
        // Rebuilt from scratch each time. BookHotFragment gets a red point when the date stored
        // for it differs from today's yyyyMMdd string. The static map is returned so
        // onTabChanged(String) can remove entries from it.
        readPointMap.clear();
        String currentDateStr=DateUtil2.formatDate(System.currentTimeMillis(),"yyyyMMdd");
        String simpleName=BookHotFragment.class.getSimpleName();
        if(!currentDateStr.equals(AppPreferences.getRedPointDate(simpleName))){
            readPointMap.put(simpleName,"");
        }
        return readPointMap;
    }

    protected void checkCloudUpdate() {
        // Throttled by connection type: the last sync must be at least 2 hours (7,200,000 ms) ago
        // on Wi-Fi and 4 hours (14,400,000 ms) otherwise. For example, 3 hours passes on Wi-Fi but
        // not on mobile data.
        long syncTime = AppPreferences.getUserSyncTime();
        long duration = System.currentTimeMillis() - syncTime;

        if (NetworkUtil.isWifi(this)) {
            if (duration < (1000 * 60 * 60 * 2)) {
                return;
            }
        } else {
            if (duration < (1000 * 60 * 60 * 4)) {
                return;
            }
        }
        // A true result stamps the sync time and then pulls local progress. A null result also
        // pulls it but leaves the time alone, so the next resume tries again. A false result does
        // neither.
        new UserCloudUpdateProgressTask(this) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleSyncResult((Boolean)o);
            }

            protected void handleSyncResult(Boolean result) throws Exception {
                super.onSuccess(result);
                if (result != null && result) {
                    AppPreferences.updateUserSyncTime();
                    Logger.d(tag, "Wifi两小时，移动网络4小时同步完成");
                    MainActivity.this.syncLocalProgress();
                } else if (result == null) {
                    // Nothing to hand up (a new install): the cloud's reading is still taken down.
                    MainActivity.this.syncLocalProgress();
                }
            }
        }.execute();

    }

    private void syncLocalProgress() {
        // Success is only logged; a failure leaves nothing marked.
        new UserCloudUpdateLocalProgressTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleLocalResult((Boolean)o);
            }

            protected void handleLocalResult(Boolean result) throws Exception {
                super.onSuccess(result);
                if (result != null && result) {
                    Logger.d(tag, "本地数据刷新成功!");
                }
            }
        }.execute();
    }

    protected void checkNotesUpload() {
        // Same 2-hour Wi-Fi and 4-hour mobile thresholds as checkCloudUpdate, but inclusive:
        // exactly 2 hours on Wi-Fi already uploads.
        long uploadNoteTime = AppPreferences.getUserUploadNotesLastTime();
        long mills = System.currentTimeMillis();
        boolean flag = false;
        if (NetworkUtil.isWifi(this)) {
            if ((mills - uploadNoteTime) >= (1000 * 60 * 60 * 2)) {
                flag = true;
            }
        } else {
            if ((mills - uploadNoteTime) >= (1000 * 60 * 60 * 4)) {
                flag = true;
            }
        }

        if (!flag) {
            return;
        }
        // Any success stamps the upload time, whatever value is returned.
        new UserNotesUploadTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleUploadResult((Boolean)o);
            }

            protected void handleUploadResult(Boolean o) throws Exception {
                super.onSuccess(o);
                AppPreferences.updateUserUploadNotesLastTime();
            }
        }.execute();
    }

    /**
     * 日期变化时通知widget刷新
     */
    protected void refreshWidget() {
        long widgetDataTime = System.currentTimeMillis();
        // Compares today's yyyy-MM-dd string with the day stored for widget data, and sends the
        // widget a refresh broadcast when they differ.
        String widgetDataDay = DateUtil2.formatDate(widgetDataTime, "yyyy-MM-dd");
        String widgetSharePreDay = AppPreferences.getWidgetDataLastTime();

        if (!widgetDataDay.equals(widgetSharePreDay)) {
            Intent intent = new Intent("com.pelverix.tab.change.action");
            intent.putExtra("handStr", "refresh");
            DroidUtil.sendExplicitBroadcast(this, intent, MyAppWidgetProviderNew.class);
        }
    }

    /**
     * 每20分钟最多一次，已绑定账号时同步阅读进度和笔记
     */
    protected void checkSyncOnResume() {
        long mills = System.currentTimeMillis();
        // The stamp is taken before the user and account checks, so a temp user, or a device with
        // no account, is also held off for 20 minutes (1,200,000 ms).
        long checkTime = lastCheckTime.get();
        if ((mills - checkTime) < 1000 * 60 * 20) {
            return;
        }
        lastCheckTime.set(mills);
        refreshWidget();
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo == null || userInfo.isTempUser()) {
            return;
        }

        // An exception while listing accounts does not stop the sync; only a null or empty list
        // does.
        AccountManager manager = null;
        try {
            manager = AccountManager.get(getApplicationContext());
            Account[] accounts = AccountHelper.getAccounts(manager);
            if (accounts == null || accounts.length == 0) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        checkCloudUpdate();
        checkNotesUpload();

    }

    public static void resetTabState() {
        tabState = 2;
    }

    public static int getTabState() {
        return tabState;
    }

    public static StateListDrawable createTabIconSelector(Context context, int normalId, int pressedId) {
        // Passing -1 for either id leaves those states without a drawable.
        StateListDrawable drawable = new StateListDrawable();
        Drawable pressed = null;
        Drawable normal;
        if (normalId == -1) {
            normal = null;
        } else {
            normal = context.getResources().getDrawable(normalId);
        }
        if (pressedId != -1) {
            pressed = context.getResources().getDrawable(pressedId);
        }
        // Order matters because the first matching state set wins. Pressed and selected come
        // before enabled, and the empty set, which matches any state, comes last.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{android.R.attr.state_selected}, pressed);
        drawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        drawable.addState(new int[0], normal);
        return drawable;
    }

    public void loadUserIcon(ImageView iv, StringBuffer cachedImage) {
        // applyDefaultIcon decides first; when it returns true, nothing else happens.
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(UserCenterFragment.applyDefaultIcon(userInfo, iv)) {
            return;
        }
        if (userInfo == null) {
            return;
        }
        String userIcon = userInfo.getUserIconURL();
        if (StringUtil.isEmpty(userIcon)) {
            return;
        }

        // cachedImage holds the URL last loaded into this view, and a match skips loading. After a
        // load it is replaced by the URL converted with toMainUrl.
        if (userIcon.equals(cachedImage.toString())) {
            return;
        }

        userIcon = ApiClient.toMainUrl(userIcon);
        ImageLoaderUtil.displayUserIcon(userIcon, userInfo, iv);

        if (cachedImage.length() > 0) {
            cachedImage.delete(0, cachedImage.length());
        }

        cachedImage.append(userIcon);
    }

    @Override
    public void onClick(View view) {
        // Only the floating ad image is handled, and only after loadBottomRightAd has tagged it
        // with its PromoItem. A tap routes to the item's landing and stores a click stat.
        if (view == yyAdImage) {
            if (view.getTag() instanceof PromoItem) {
                PromoItem config = (PromoItem) view.getTag();

                LandRouter.dispatchLand(this, config.getLand());
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("config", config);
                StatRecord record = createStatRecord(ActionType.click, params, "右下角悬浮gif_button");
                StatUploader.addToDB(record);
                DroidUtil.reportEventWithKeyValue("homepage_right_icon_click", "阅读页底部广告展示数");
            }
        }
    }

    /**
     * 获取底部tab栏高度
     * @return
     */
    public int getBottomBarHeight() {
        // Until calcViewSize reports, 49 dp is used and stored; at density 3.0 that is 147 px.
        if (bottomBarHeight == 0) {
            bottomBarHeight = DensityUtil.dip2px(this, 49.0F);
        }
        return bottomBarHeight;
    }

    /**
     * 获取tab栏控件高度
     * @return
     */
    public static int getTabWidgetHeight() {
        // The 49 dp fallback is returned but not stored, so later calls pick up the measured
        // height once onCreate's posted runnable has run.
        if (tabWidgetHeight == 0) {
            try {
                return DensityUtil.dip2px(SupperApplication.getInstance(), 49.0F);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tabWidgetHeight;
    }


    public static View createSpacerView(Context context) {
        // A transparent row as tall as the tab widget. Its AbsListView layout params mean it
        // belongs in a list.
        View view = new View(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, getTabWidgetHeight());
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    public static int getStatusBarHeight(Activity ctx) {
        // Looks up the platform status_bar_height dimension and returns 0 when that resource is
        // missing.
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId != 0) {
            result = ctx.getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }


    public static void enqueueLand(JumpTarget land){
        // Callers on any thread can queue here; a main screen drains the list on its UI thread.
        synchronized(pendingLands) {
            pendingLands.add(land);
        }
    }

    private void consumeLands(){
        // Polls until the list is empty, dispatching landings in queue order. An exception stops
        // draining and leaves the rest for the next call.
        try {
            JumpTarget dealWork;
            do {
                dealWork = pendingLands.poll();
                if (dealWork == null) {
                    break;
                }
                LandRouter.dispatchLand(this,dealWork);
            }while(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHuoDong() {
        // Only the first popup item is used. Its image is fetched next, and the popup is queued
        // only after the bitmap has loaded.
        new LoadBookShelfHuoDongTask(this) {
            @Override
            protected void onSuccess(List<PopupItem> o) throws Exception {
                handlePopupList(o);
            }

            protected void handlePopupList(List<PopupItem> popupItems) throws Exception {
                super.onSuccess(popupItems);
                if(popupItems==null||popupItems.size()==0){
                    return ;
                }
                PopupItem data=popupItems.get(0);
                if(data==null){
                    return ;
                }
                huoDongData=data;
                loadHuoDongImage();
            }


        }.execute();
    }

    private void loadHuoDongImage(){
        if(huoDongData==null){
            return ;
        }
        String imgPath=huoDongData.getImgUrl();
        // Adds an id query parameter, huo_dong_ plus the image's file name plus .jpgx, before
        // loading. A failed or cancelled load does nothing, so no popup appears.
        ImageLoader.getInstance().loadImage(ImageLoaderUtil.appendQueryParam(imgPath,"id","huo_dong_"+ FileNameUtil.getFileName(imgPath)+".jpgx"),ImageLoaderUtil.buildDefaultDisplayOptions(0),new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view,FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(loadedImage!=null){
                    huoDongBitmap=loadedImage;
                    huoDongPopup=new HuoDongPopupTask(MainActivity.this);
                    TaskDispatcher.getInstance().addListener(huoDongPopup);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    private void showHuoDongDialog() {
        if(this.isSelfDestoryed() || isDestroyed() || isFinishing()){
            return ;
        }
        if(huoDongData==null){
            return ;
        }
        if (Build.VERSION.SDK_INT >= 17 && (isDestroyed() || isFinishing())) {
            return;
        }
        // OK routes to the item's landing with the source, the item JSON and the page history
        // attached, stores a click stat, and recycles the bitmap. Cancel logs and recycles as
        // well.
        final String messageText=huoDongData.getIntro();
        AlertDialog alertDialog = SupperActivity.showImageDialog(getActivity(), huoDongBitmap, messageText, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle bundle) {
                JumpTarget land= huoDongData.getLand();
                if(land!=null){
                    land.setSf(TimedCode.createTitleMap("027",messageText));
                    Map<String, String> intentHttpParams=new HashMap<>();
                    intentHttpParams.put("_s_from_m_address_e_", PageName.tan_chuang.name());
                    intentHttpParams.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(huoDongData));
                    intentHttpParams.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getIntent(), null));
                    land.setTempIntentData(intentHttpParams);
                    StatRecord record= StatRecord.getNewInstance();
                    record.setPage(PageName.tan_chuang.name());
                    record.setParentPage(null);
                    record.setActionParams(JsonUtil.getGson().toJson(huoDongData));
                    record.setAction(ActionType.click.name());
                    record.setTarget(PageName.page_self.name());
                    StatUploader.addToDB(record);
                    LandRouter.dispatchLand(getActivity(), land);
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Popup_Click",messageText + "+OK");
                DroidUtil.reportEventWithParams(getActivity(), "Popup_Click", map);
                if(huoDongBitmap!=null){
                    huoDongBitmap.recycle();
                }
            }
            @Override
            public void onCancel(Bundle bundle) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Popup_Click",messageText + "+Exit");
                DroidUtil.reportEventWithParams(getActivity(), "Popup_Click", map);
                if(huoDongBitmap!=null){
                    huoDongBitmap.recycle();
                }
            }
        },null);
        if(alertDialog==null){
            return ;
        }
        // Dismissal completes huoDongPopup and ends the popup page tracking that is started a few
        // lines below.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                huoDongPopup.complete();
                PageTracker.onPause(PageName.tan_chuang.name(),PageTracker.get_act_sr(PageName.tan_chuang.name(),null));
            }
        });
        // The view stat and the popup page start are recorded only once a dialog exists.
        StatRecord record= StatRecord.getNewInstance();
        record.setPage(PageName.tan_chuang.name());
        record.setParentPage(null);
        record.setPageParams(JsonUtil.getGson().toJson(huoDongData));
        record.setAction(ActionType.view.name());
        record.setTarget(PageName.page_self.name());
        record.addPageHistoryMap(SupperActivity.buildBehaviorPath(this.getIntent()));
        StatUploader.addToDB(record);
        PageTracker.onResume(PageName.tan_chuang.name());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Popup_PV",messageText);
        DroidUtil.reportEventWithParams(getActivity(), "Popup_PV", map);
    }

    private void checkAppUpdate() {
        new CheckAppUpdateTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleVersionResult((VersionCheckResult) o);
            }

            protected void handleVersionResult(VersionCheckResult result) throws Exception {
                super.onSuccess(result);
                // A server version newer than the stored one clears the earlier close choice; for
                // example, stored 1.2 and server 1.3 offers the update again. Type 1 is offered
                // whatever the choice.
                if (result == null) {
                    return;
                }
                if (result.isExist()) {
                    VersionInfo versionInfo = result.getVersionInfo();
                    if (versionInfo == null) {
                        return;
                    }
                    float version = versionInfo.getVersion();
                    float lastVersion = AppPreferences.getAppLastVersion();
                    if (version > lastVersion) {
                        AppPreferences.setAppUpdateClickedClose(false);
                        AppPreferences.setAppLastVersion(version);
                    }
                    if (versionInfo.getType() == 1 || !AppPreferences.isAppUpdateClickedClose()) {
                        appUpdateShown=true;
                        updatePopup=new AppUpdateTask(MainActivity.this,versionInfo);
                        TaskDispatcher.getInstance().addListener(updatePopup);
                    }
                }
            }

            // If no update popup was queued, the promo popup loads here; otherwise onUpdateCancel
            // loads it.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if(!appUpdateShown){
                    loadHuoDong();
                }
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }

    /**
     * 弹出阅读时长兑换弹窗
     */
    private void showReadTimeExchangeDialog(){
        if (this.isSelfDestoryed() || isDestroyed() || isFinishing()) {
            return;
        }
        // Shown first, then its window content is replaced by dView, the same way as in
        // showAppUpdateDialog.
        final AlertDialog dialog = ShieldBackDialog.create(this);
        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_read_time_exchange, null);
        dialog.setView(getLayoutInflater().inflate(R.layout.dialog_read_time_exchange, null));
        dialog.show();
        Window w = dialog.getWindow();
        w.setContentView(dView);
        ImageView ivLai=(ImageView)dView.findViewById(R.id.dialog_read_time_ex_lai);
        ivLai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // CheckLoginHighTask runs first. Only its success opens the exchange screen and
                // reports the choice.
                new CheckLoginHighTask(MainActivity.this) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        handleLoginResult((Void) o);

                    }

                    protected void handleLoginResult(Void b) throws Exception {
                        super.onSuccess(b);
                        MainActivity.this.startActivity(ReadTimeExChangeActivity
                                .createIntent(MainActivity.this));
                        DroidUtil.reportEventWithKeyValue("Reading_Time_Popups", "去兑换");
                    }
                }.execute();
            }
        });
        ImageView ivClose=(ImageView)dView.findViewById(R.id.dialog_read_time_ex_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DroidUtil.reportEventWithKeyValue("Reading_Time_Popups", "关闭");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also forwarded to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode, data);
    }

    public static void addTabSameClickListener(TabSameClickListener listener){
        if(listener==null){
            return;
        }
        tabSameClickListeners.add(listener);
    }

    @Override
    protected void onTabSameClick(View clickView, int tabIndex) {
        // Tapping the tab that is already selected notifies every registered listener with the
        // view and the index.
        if(tabSameClickListeners.size()==0){
            return ;
        }
        for(TabSameClickListener listener:tabSameClickListeners){
            listener.onSameTabClick(clickView,tabIndex);
        }
    }

    public int getTabIndexByClass(Class<?> clazz) {
        // mTabs is keyed by fragment simple name. An unknown class, or any other error, yields 0.
        try {
            return mTabs.get(clazz.getSimpleName()).getTabIndex();
        } catch (Exception e) {
            return 0;
        }
    }

    private void connectHw(){
        // On legacy platforms only, calls a static connectHw(Activity) found by reflection. A
        // missing class is printed and ignored.
        if(DroidUtil.isLegacyPlatform()){
            try{
                Class clazz= Class.forName("com.hw.HwConstant");
                Method method=clazz.getDeclaredMethod("connectHw", Activity.class);
                method.invoke(null,this);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void setBottomBarHidden(boolean hidden){
        // GONE removes the bar from layout, and the gradient view copies its visibility.
        bottomLayoutView.setVisibility(hidden? View.GONE:View.VISIBLE);
        bottomGradientLayout.setVisibility(bottomLayoutView.getVisibility());
    }

    /*
     * 联网检查剪贴板更新函数
     *
     */
    private void checkClipboardSX(){
        // Started on every resume; the flag blocks overlapping checks until onFinally. A non-null
        // pass code queues an SxPassCodeTask in TaskDispatcher.
        if(sxCheckRunning){
            return ;
        }
        sxCheckRunning=true;
        new CheckClipboardSXTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((PassCodeInfo) o);
            }

            @Override
            protected void handleResult(PassCodeInfo inf) throws Exception {
                super.handleResult(inf);
                if (inf == null) {
                    return;
                }
                sxPopup=new SxPassCodeTask(MainActivity.this,inf);
                TaskDispatcher.getInstance().addListener(sxPopup);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                sxCheckRunning=false;
            }
        }.execute();
    }

    /*
     * 联网检查剪贴板函数
     *
     */
    private void checkClipboard(){
        if(clipboardCheckRunning){
            return ;
        }
        clipboardCheckRunning=true;
        // An invitation code on the clipboard is recorded for the apprentice system.
        TaskService.getExecutorA().submit(new InvitationCodeTask(ClipboardHelper.paste(this)));
        // When the check succeeds and the current tab is not the shelf (index above 0), the shelf
        // is sent a reload event.
        new CheckClipboardTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((Void)o);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                clipboardCheckRunning=false;
            }

            @Override
            protected void handleResult(Void res) throws Exception {
                super.handleResult(res);
                int currentIndex = getCurrentTab();
                if (currentIndex > 0) {
                    BookShelfFragment.sendReloadEvent();
                }
            }
        }.execute();
    }

    /**
     * 显示剪贴板口令弹窗
     */
    private void showSxPassCodeDialog(final PassCodeInfo sxInfo){
        if (this.isSelfDestoryed() || isDestroyed() || isFinishing()) {
            return;
        }
        sxPassDialog= ShieldBackDialog.create(this);
        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_sx_pass_code,null);
        sxPassDialog.setView(getLayoutInflater().inflate(R.layout.dialog_sx_pass_code,null));
        sxPassDialog.show();
        Window w = sxPassDialog.getWindow();
        w.setContentView(dView);
        // Texts and the optional icon come from the pass-code info. Cancel only dismisses. OK
        // dismisses and opens the landing with a progress dialog around the load, and landing
        // errors are ignored.
        final ImageView ivIcon=(ImageView)dView.findViewById(R.id.dialog_sx_pass_code_icon);
        final TextView tvTitle=(TextView) dView.findViewById(R.id.dialog_sx_pass_code_title);
        final TextView tvContent=(TextView)dView.findViewById(R.id.dialog_sx_pass_code_desc);
        final TextView tvNo=(TextView)dView.findViewById(R.id.dialog_sx_pass_code_cancel);
        final TextView tvYes=(TextView) dView.findViewById(R.id.dialog_sx_pass_code_ok);
        tvYes.setText(sxInfo.getConfirmTitle());
        if(StringUtil.isNotEmpty(sxInfo.getImgUrl())){
            ImageLoaderUtil.displayImageWithDefault(sxInfo.getImgUrl(),ivIcon);
        }
        tvTitle.setText(sxInfo.getTitle());
        tvContent.setText(sxInfo.getIntro());
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sxPassDialog !=null){
                    sxPassDialog.dismiss();
                }
            }
        });
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sxPassDialog!=null){
                    sxPassDialog.dismiss();
                }
                JumpTarget land= sxInfo.getLand();
                if(land!=null){
                    LandRouter.openLand(MainActivity.this, land, new LandRouter.LandCallback() {
                        @Override
                        public void onLoadStart() {
                            MainActivity.this.showProgressDialog("...");
                        }

                        @Override
                        public void onLoadEnd() {
                            MainActivity.this.closeProgressDialog();
                        }

                        @Override
                        public void onLoadError(String error) {

                        }
                    });
                }
            }
        });
        // Every dismissal completes sxPopup when it is set.
        sxPassDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(sxPopup!=null){
                    sxPopup.complete();
                }
            }
        });
    }

    private StatRecord createStatRecord(ActionType action, Object actionParams, String target) {
        // Builds a main-page stat with no parent page. Action params, when given, are stored as
        // Gson JSON.
        PageName pageName = PageName.main;
        StatRecord stat = StatRecord.getNewInstance();
        stat.setPage(pageName.name());
        stat.setParentPage(null);
        stat.setAction(action.name());
        if (actionParams != null) {
            stat.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        stat.setTarget(target);
        return stat;
    }

    @Override
    public Object getSystemService(String name) {
        try {
            // Installs InflaterFactory on this activity's layout inflater only when it has no
            // factory yet, since a LayoutInflater accepts one factory. Other services, and any
            // error, fall through to super.
            if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
                LayoutInflater service = (LayoutInflater) super.getSystemService(name);
                if (service != null && service.getFactory() == null)
                    service.setFactory(new InflaterFactory());

                return service;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getSystemService(name);
    }

    private void commitLostGooglePayOrders() {
        String channelName = SupperApplication.getChannelName();
        // Only these three channel names enable the step.
        boolean b = "aireader_gg_sxyjxsydq".equalsIgnoreCase(channelName) || "aireader_xsmfdq_google".equalsIgnoreCase(channelName) || "b2_AIReader_collection".equalsIgnoreCase(channelName);
        if (b) {
            try {
                // commitAllLoseOrder(Activity) is invoked statically by reflection. A build
                // without the class only prints the error.
                Class clazz = Class.forName("com.gg.play.GGPayProxy");
                Method m = clazz.getDeclaredMethod("commitAllLoseOrder", Activity.class);
                m.invoke(null, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    private void initPushTask() {
        // Nothing is queued when notifications are already enabled or when
        // shouldRequestSdPermission for push returns true. Otherwise a PushPermissionTask waits
        // its turn in TaskDispatcher.
        if (BookGroup.isNotificationEnabled(this)) {
            return;
        }
        if (AppPreferences.shouldRequestSdPermission("push")) {
            return;
        }
        pushPermissionTask = new PushPermissionTask(this);
        TaskDispatcher.getInstance().addListener(pushPermissionTask);
    }

    private void showPushPermission() {
        if (this.isSelfDestoryed() || isDestroyed() || isFinishing()) {
            return;
        }

        showPushPermissionDialog();
    }

    public static ADRunnable getPageAd() {
        return pageAd;
    }
    public static ADRunnable getPageVerAd() {
        return pageVerAd;
    }
    private void initPageAdRunnable() {
        // With the ad switch off, this ends with only a log.
        if (!AppPreferences.hasAdvertGdt()) {
            Logger.e("TAG_ADV_SDK_INIT",
                    "initPageAdRunnable(),广告开关~关闭");
            return;
        }
        List<String> names=new ArrayList<>();
        names.add("Content2ScreenAd");
        new AdvPosListTask(this,names){
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                boolean useGDTSDK;

                // The SDK path is taken when the server list is empty, when it holds no active
                // item, or when hasAdQuota says so. Otherwise the active self-served items become
                // pageAd.
                List<List<PromoItem>> adList = getResultList();
                if(adList!=null&&adList.size()!=0){
                    List<PromoItem> realAdConfigs=adList.get(0);
                    validAdList= BookReadingActivityNew.filterActiveAds(realAdConfigs);
                    if(validAdList!=null&&validAdList.size()>0){
                        useGDTSDK= BookReadingActivityNew.hasAdQuota(validAdList);
                    }
                    else{
                        useGDTSDK=true;
                    }
                }
                else{
                    useGDTSDK=true;
                }
                if(useGDTSDK){
                    // The SDK proxies are built and loaded once per process, while the scheduler
                    // that pairs them is rebuilt on every run.
                    if (pageAd == null) {
                        pageAd = new AdvProxyByChapterPageV2(getActivity(), BookReadingActivityNew.getAdTypeName(1), PageName.yu_du, ADStyle.READER_PAGE_HORIZONTAL);
                        Logger.e("TAG_ADV_SDK_INIT",
                                "initPageAdRunnable(章节与章节之间),使用SDK广告");
                        pageAd.load();
                    }
                    if(pageVerAd==null){
                        pageVerAd = new AdvProxyByChapterPageVer(getActivity(), BookReadingActivityNew.getAdTypeName(100), PageName.yu_du, ADStyle.READER_PAGE_VERTICAL);
                        pageVerAd.load();
                    }
                    adScheduler = new AdvProxyScheduler((AdvProxyByChapterPageV2)pageAd, (AdvProxyByChapterPageV2) pageVerAd);
                }
                else {
                    Logger.e("TAG_ADV_SDK_INIT",
                            "initPageAdRunnable(章节与章节之间),使用原生广告,validList.size()=" + validAdList.size());
                    // This path replaces pageAd and leaves pageVerAd and adScheduler as they were.
                    pageAd = new ReaderPageForSelf(getActivity(), validAdList);
                }
            }
        }.execute();
    }

    public static Map<String,String> createAdIdMap(String adId){
        // A single entry under adID, merged into ad request stats by TempAdCallback.
        Map<String,String> adIdMap=new HashMap<>();
        adIdMap.put("adID", adId);
        return adIdMap;
    }

    private void initVideoPageAdRunnable() {
        if (!AppPreferences.hasAdvertGdt()) {
            Logger.e("TAG_ADV_SDK_INIT",
                    "initVideoPageAdRunnable(),广告开关~关闭");
            return;
        }
        // The stored ad config's video-page list picks one position and network type through
        // calc(). A null config, list or position ends with a log.
        AdvConfigs apr = AppPreferences.getAdvertConfig();
        if (apr == null) {
            Logger.e("MainActivity", "initVideoPage(),apr is null");
            return;
        }
        AdvPositionList ap = apr.getVideoPage();
        if (ap == null) {
            Logger.e("MainActivity", "initVideoPage(),apr.getPage() is null");
            return;
        }
        AdvPositionList.AdvResult result = ap.calc();
        Adv_Type at = result.getAdv_type();
        AdvPosition pos = result.getAdvPos();
        if (pos == null) {
            Logger.e("MainActivity",
                    "initVideoPage(内容_插屏_视频),ap is null");
            return;
        }
        Logger.e("MainActivity",
                "initVideoPage(内容_插屏_视频),at.name()=" + at.name());
        try {
            // The callback is kept in videoAdCallback so removeAllAds can re-attach it. Only a tt
            // type builds videoPageAd; other types leave it as it was.
            TempAdCallback callback = new TempAdCallback(BookReadingActivityNew.getAdTypeName(2), at,PageName.yu_du, createAdIdMap(pos.getAdId()));
            videoAdCallback = callback;
            if (at ==Adv_Type.tt) {
                videoPageAd = ADUtil.getVideoPageADForTT(this, pos.getAppId(), pos.getAdId(), callback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static ADRunnable getVideoPageAd(){
        return videoPageAd;
    }

    private void initC2CAdRunnable(){
        if (!AppPreferences.hasAdvertGdt()) {
            Logger.e("TAG_ADV_SDK_INIT",
                    "initVideoPageAdRunnableC2C(),广告开关~关闭");
            return;
        }
        // Both runnables are created and loaded once; later calls find them set and do nothing.
        if(c2cVideoAd==null){
            c2cVideoAd =new AdvProxyByC2CVideo(this, BookReadingActivityNew.getAdTypeName(3),PageName.yu_du);
            Logger.e("TAG_ADV_SDK_INIT",
                    "initVideoPageAdRunnableC2C(章节_插屏_视频)");
            c2cVideoAd.load();
        }
        if(c2cNormalAd==null){
            c2cNormalAd =new AdvProxyByC2CNoraml(this,BookReadingActivityNew.getAdTypeName(4),PageName.yu_du);
            Logger.e("TAG_ADV_SDK_INIT",
                    "initVideoPageAdRunnableC2C(章节_插屏_大图)");
            c2cNormalAd.load();
        }
    }

    /**
     * WIFI下返回视频广告，流量下返回普通广告；网络状态只检查一次
     * @return
     */
    public static ADRunnable getAdByWifi(){
        // The first call fixes the choice for the process. An exception during the check counts as
        // not Wi-Fi, and later network changes are not seen.
        if(wifiCheckState.get()==0){
            boolean nowIsWifi =false;
            try{
                nowIsWifi= NetworkUtil.isWifi(SupperApplication.getInstance());
            }catch(Exception ex){
                ex.printStackTrace();
            }finally {
                wifiConnected.set(nowIsWifi);
                wifiCheckState.set(1);
            }
        }
        return wifiConnected.get() ? c2cVideoAd : c2cNormalAd;
    }

    public static ADRunnable getC2CVideoAd(){
        return c2cVideoAd;
    }

    public static ADRunnable getC2CNormalAd(){
        return c2cNormalAd;
    }

    public static ADRunnable getFragmentAd() {
        return fragmentAd;
    }

    public static ADRunnable getSecondaryAd() {
        return secondaryAd;
    }

    public static ADRunnable getBookCityCardAd() {
        return bookCityCardAd;
    }
    private void initBookCityAdRunnable(){
        if (!AppPreferences.hasAdvertGdt()) {
            Logger.e("TAG_ADV_SDK_INIT",
                    "initBookCityFragmentAdRunnable(),广告开关~关闭");
            return;
        }
        // A null config, list, result or position returns without touching bookCityCardAd.
        AdvConfigs apr = AppPreferences.getAdvertConfig();
        if (apr == null) {
            return;
        }
        AdvPositionList ap = apr.getBookCity_card();
        if (ap == null) {
            return;
        }
        AdvPositionList.AdvResult result = ap.calc();
        if (result == null) {
            return;
        }
        AdvPosition pos = result.getAdvPos();
        if (pos == null) {
            return;
        }
        Adv_Type at = result.getAdv_type();
        ADRunnable ar=null;
        // gdt and bai_du each have their own builder. Any other type leaves ar null, and that null
        // is stored below.
        if (at == Adv_Type.gdt) {
            try {
                ar = ADUtil.getBookCityFragmentADForGDT(this, pos.getAppId(), pos.getAdId(), null);
                if (ar != null) {
                    ar.load();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (at == Adv_Type.bai_du) {
            try {
                ar = ADUtil.getBookCityFragmentADForBD(this, pos.getAppId(), pos.getAdId(), null);
                if (ar != null) {
                    ar.load();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Logger.e("TAG_ADV_SDK_INIT",
                "initBookCityFragmentAdRunnable(精选卡片),at.name()="+at.name()+",ar=" + ar);
        bookCityCardAd=ar;
    }

    private void loadBottomRightAd(){

        if (!AppPreferences.hasAdvertGdt()) {
            Logger.e("TAG_ADV_SDK_INIT",
                    "loadBottomRightYYAd(),广告开关~关闭");
            return;
        }

        // Marked as started before the request is sent, so loadBottomRightAdOnce will not start
        // another even if this one fails.
        bottomRightAdStarted=true;
        List<String> names=new ArrayList<>();
        names.add("BookSelfSuspensiontAd");
        new AdvPosListTask(getActivity(),names){

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e("loadBottomRightYYAd","onException:"+e.getMessage());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Logger.e("loadBottomRightYYAd","onFinally");
                // Uses the first item of the first list. Its tag on yyAdImage is what onClick
                // later reads.
                List<List<PromoItem>> adList = getResultList();
                if(adList!=null&&adList.size()>0){
                    List<PromoItem> promoItems = adList.get(0);
                    if(promoItems!=null&&promoItems.size()>0){
                        PromoItem config = promoItems.get(0);
                        if(config !=null) {
                            Logger.e("loadBottomRightYYAd","onFinally:operateAd suc");
                            yyAdImage.setTag(config );
                            String localDefaultImgPath="";
                            String img = config.getImg();
                            if(StringUtil.isEmpty(img)){
                                return ;
                            }
                            boolean isStaticImg=false;
                            // Image URLs ending in .gif are played as GIFs; any other image is
                            // shown with setImageURI.
                            if(img.endsWith(".gif")){
                                isStaticImg=false;
                            }
                            else{
                                isStaticImg=true;
                            }
                            // The file is cached under the download directory with the MD5 of the
                            // image URL as its name; a slash is added when the directory lacks
                            // one.
                            String downloadDir= AppConfig.getInstance().getDownloadDir();
                            if(downloadDir.endsWith("/")){
                                localDefaultImgPath=downloadDir+Md5Util.toMd5(img);
                            }
                            else {
                                localDefaultImgPath=downloadDir+"/"+Md5Util.toMd5(img);
                            }
                            final String localPath=localDefaultImgPath;
                            final boolean isGif=!isStaticImg;
                            new DownloadFileTask(localPath,img){
                                @Override
                                protected void onSuccess(Object o) {
                                    handleDownloadResult((Boolean) o);
                                }

                                @Override
                                protected void onException(Exception e) {
                                    super.onException(e);
                                    Logger.e("loadBottomRightYYAd","onException gif load fail:"+e.getMessage());

                                }

                                protected void handleDownloadResult(Boolean isSuc) {
                                    super.onSuccess(isSuc);
                                    // On a true result the image is set and made visible. A
                                    // decoding error is only logged, and the view stays as it was.
                                    if(isSuc != null && isSuc ){
                                        try{
                                            gifAdLoaded=true;
                                            if(isGif){
                                                GifDrawable drawable=new GifDrawable(localPath);
                                                yyAdImage.setImageDrawable(drawable);
                                                Logger.e("loadBottomRightYYAd","load suc is gif.");
                                            }
                                            else{
                                                Uri uri=Uri.fromFile(new File(localPath));
                                                yyAdImage.setImageURI(uri);
                                                Logger.e("loadBottomRightYYAd","load suc is static.");
                                            }
                                            yyAdImage.setVisibility(View.VISIBLE);
                                        }catch(Exception ex){
                                            Logger.e("loadBottomRightYYAd","onSuccess gif load fail:"+ex.getMessage());
                                        }
                                    }
                                }
                            }.execute();
                            // The view stat is stored as soon as the download starts, before the
                            // image is known to load.
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("config", config);
                            StatRecord record = createStatRecord(ActionType.view, params, "右下角悬浮gif_button");
                            StatUploader.addToDB(record);
                            DroidUtil.reportEventWithKeyValue("homepage_right_icon _PV", "阅读页底部广告展示数");
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * 添加任务到任务队列,主要适用于进入阅读页的任务
     *
     * @param work
     */
    public static void addWork(ChapterOpenTask  work, String reason) {
        // Logs the reason and queues the work; a main screen runs one queued work per resume.
        synchronized(pendingWorks) {
            Logger.e("MainActivity","addWork(),from="+reason);
            pendingWorks.add(work);
        }
    }

    public static int getPendingWorkCount() {
        synchronized (pendingWorks) {
            return pendingWorks.size();
        }
    }

    /**
     * 消费任务，每次只消费一个
     */
    private void consumeWork(){
        try {
            // The work gets this activity as its context before running. Once polled it is gone,
            // so an exception drops it after printing.
            ChapterOpenTask work = pendingWorks.poll();
            if (work == null) {
                return;
            }
            work.setCtx(this);
            work.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除所有广告层
     */
    private void removeAllAds(){
        // Each runnable has its own try, so one failure does not skip the others. secondaryAd and
        // videoPageAd get their saved callbacks back after removeAll.
        try {
            if (pageAd != null) {
                pageAd.removeAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (fragmentAd != null) {
                fragmentAd.removeAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (secondaryAd != null) {
                secondaryAd.removeAll();
                secondaryAd.setCallback(secondaryAdCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoPageAd != null) {
            try {
                videoPageAd.removeAll();
                videoPageAd.setCallback(videoAdCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initAdSdk(String from){
        Logger.e("TAG_ADV_SDK_INIT",
                "initAdSDK(),from="+from);
        // Between-chapter ads are built only when loadHuoDongPromo returns false; the other
        // initializers run on every call.
        if(!BookReadingActivityNew.loadHuoDongPromo()){
            initPageAdRunnable();
        }
        initVideoPageAdRunnable();
        initC2CAdRunnable();
        clearAdState();
        clearTabState();
        initBookCityAdRunnable();
    }

    private void startAdConfCheck(){
        // A non-zero last load time for AdvFlagTask means the flags are already in. Otherwise the
        // flag task runs first, and the floating ad waits for its onFinally.
        if (AdvFlagTask.getLastLoadTime() !=0) {
            loadBottomRightAdOnce();
        } else {
            AdvFlagTask advFlagTask=new AdvFlagTask(MainActivity.class.getSimpleName()){
                @Override
                protected void onFinally() {
                    super.onFinally();
                    loadBottomRightAdOnce();
                }
            };
            advFlagTask.execute();
        }

        // A missing or invalid ad config is loaded first, and initAdSdk runs in that task's
        // onFinally whether or not loading worked. The from text tells the two paths apart in
        // logs.
        AdvConfigs apr = AppPreferences.getAdvertConfig();
        if(apr==null||!apr.isValid()){
            LoadAdvConfigTask loadAdvConfigTask=new LoadAdvConfigTask(MainActivity.class.getSimpleName()){
                @Override
                protected void onFinally() {
                    super.onFinally();
                    initAdSdk("startCheckAdConfIsLoadComplete(B)");
                }
            };
            loadAdvConfigTask.execute();
        }else{
            initAdSdk("startCheckAdConfIsLoadComplete(A)");
        }
    }

    private void loadBottomRightAdOnce(){
        // Skips when the floating ad has already started or when the stored user is new.
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (bottomRightAdStarted || (userInfo != null && userInfo.isNewUser())) {
            return;
        }
        loadBottomRightAd();
    }

    private void showPushPermissionDialog(){
        // The helper's confirm callback is routed to onPushPermissionOk.
        PermissionUtil.requestPushPermission(this, (which, dialog, bundle) -> onPushPermissionOk(which, dialog, bundle));
    }

    private boolean onPushPermissionOk(int which, DialogInterface dialog, Bundle bundle) {
        // Marks push as asked, completes the popup task, and returns true to the permission
        // helper.
        AppPreferences.markRequestSdPermission("push");
        if(pushPermissionTask!=null){
            pushPermissionTask.complete();
        }
        return true;
    }

    /**
     *请求Recharge折扣信息
     */
    private void loadRecDiscount() {
        if(recDiscountLoading){
            return;
        }
        Logger.e("MainActivity","loadRecDiscount()");
        recDiscountLoading=true;
        new RefreshUserInfoTask(this, false) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                recDiscountLoading=false;
            }
        }.execute();
    }

    public void registerRechargePopup(){
        // Each call builds and queues a new RechargePopup; the field keeps only the latest one.
        rechargePopup=new RechargePopup(this);
        TaskDispatcher.getInstance().addListener(rechargePopup);
    }

    /**
     * 打开充值弹窗
     */
    private void showRechargeDialog(PopupItem data){
        Activity activity = getActivity();
        if(activity==null){
            return ;
        }
        // Needs a live activity and non-null data.
        if(activity.isDestroyed()||activity.isFinishing()){
            return ;
        }
        if(data==null){
            return ;
        }
        final String messageText=data.getIntro();
        // The background bitmap is decoded from a resource on each show and recycled after OK or
        // cancel.
        final Bitmap bgBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.rc2_main_act);
        AlertDialog alertDialog = SupperActivity.showImageDialog(getActivity(), bgBitmap, messageText, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle bundle) {
                // OK starts a fixed web-pay order: type 0, money 9.9, 990 coins and 900 coupons,
                // matching the text given to setDesc.
                RechargeItem item = new RechargeItem();
                item.setType(0);
                item.setMoney(9.9f);
                item.setCoin(990);
                item.setCoupon(900);
                item.setDesc("990金币 + 900代金券");
                startWapPay(item);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Popup_Click",messageText + "+OK");
                DroidUtil.reportEventWithParams(getActivity(), "Popup_Click", map);
                if(bgBitmap!=null){
                    bgBitmap.recycle();
                }
            }
            @Override
            public void onCancel(Bundle bundle) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Popup_Click",messageText + "+Exit");
                DroidUtil.reportEventWithParams(getActivity(), "Popup_Click", map);
                if(bgBitmap!=null){
                    bgBitmap.recycle();
                }
            }
        },null);
        if(alertDialog==null){
            return ;
        }
        // Dismissal completes rechargePopup and ends the popup page tracking that is started
        // below.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                rechargePopup.complete();
                PageTracker.onPause(PageName.tan_chuang.name(),PageTracker.get_act_sr(PageName.tan_chuang.name(),null));
            }
        });
        StatRecord record= StatRecord.getNewInstance();
        record.setPage(PageName.tan_chuang.name());
        record.setParentPage(null);
        record.setPageParams(JsonUtil.getGson().toJson(data));
        record.setAction(ActionType.view.name());
        record.setTarget(PageName.page_self.name());
        record.addPageHistoryMap(SupperActivity.buildBehaviorPath(activity.getIntent()));
        StatUploader.addToDB(record);
        PageTracker.onResume(PageName.tan_chuang.name());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Popup_PV", messageText);
        DroidUtil.reportEventWithParams(getActivity(), "Popup_PV", map);
    }

    /**
     * 创建用于加载支付页面的隐藏WebView
     */
    private void ensurePayWebView() {
        if (payWebView != null) {
            return;
        }
        payWebView = new WebView(this);
        // Full width and zero height (-1, 0), so the pay page loads without taking up screen
        // space. It is created once and added to the root view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0);
        payWebView.setLayoutParams(params);
        getGlobalView().addView(payWebView);
    }

    /**
     * 发起网页支付
     */
    private void startWapPay(RechargeItem item) {
        // The flag is set after the WebView exists and cleared in onFinally, whatever the outcome.
        if (wapPayRunning) {
            return;
        }
        ensurePayWebView();
        wapPayRunning = true;
        new RechargeOrderTask(this, item) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handlePayPage((String) o);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                MainActivity.this.closeProgressDialog();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // A progress dialog covers the order request. It is closed on an exception, on the
                // first intercepted URL, or on a load error.
                MainActivity.this.showProgressDialog("");
            }

            protected void handlePayPage(String html) throws Exception {
                super.onSuccess(html);
                Logger.e("MainActivity", "PayForWapTask->onSuccess(),s=" + html);
                if (StringUtil.isEmpty(html)) {
                    return;
                }
                // The order's HTML is loaded with no base URL and no cache, with JavaScript and
                // automatic window opening turned on.
                WebSettings settings = MainActivity.this.payWebView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setAllowFileAccess(true);
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                MainActivity.this.payWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                MainActivity.this.payWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Logger.e("MainActivity", "shouldOverrideUrlLoading(),1");
                        MainActivity.this.closeProgressDialog();
                        SXPay sxPayByZFB;
                        try {
                            sxPayByZFB = PayUtil.getSXPayByZFB(MainActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                            sxPayByZFB = null;
                        }
                        if (sxPayByZFB != null) {
                            // On pay success the result URL is loaded into the hidden WebView on
                            // the UI thread; failure does nothing.
                            sxPayByZFB.setListener(new PayListener() {
                                @Override
                                public void onPaySuc(Object o) {
                                    final String resultUrl = o.toString();
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.this.payWebView.loadUrl(resultUrl);
                                        }
                                    });
                                }

                                @Override
                                public void onPayFail(Object o) {
                                }
                            });
                            if ((Boolean) sxPayByZFB.payInterceptorWithUrl(url)) {
                                Logger.e("MainActivity", "shouldOverrideUrlLoading(),2");
                                return true;
                            }
                        }
                        if (WebViewActivity.handleAlipayUrl(view, url)) {
                            Logger.e("MainActivity", "shouldOverrideUrlLoading(),3");
                            return true;
                        }
                        if (url.startsWith("weixin")) {
                            Logger.e("MainActivity", "shouldOverrideUrlLoading(),4");
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            MainActivity.this.startActivity(intent);
                            return true;
                        }
                        Logger.e("MainActivity", "shouldOverrideUrlLoading(),5");
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        MainActivity.this.closeProgressDialog();
                    }
                });
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Logger.e("MainActivity", "PayForWapTask->onFinally()");
                wapPayRunning = false;
            }
        }.execute();
    }

    private Activity getActivity() {
        return this;
    }

    private void clearAdState(){
    }

    private void clearTabState(){
    }

    private void onTabIndexChanged(int index) {
    }

    public static boolean isSpecialMode() {
        return false;
    }

    /**
     * Builds a local popup item, with an id of local_ plus the current millis, and shows the
     * recharge dialog. The weak reference lets the screen be collected while the task is queued,
     * and a collected screen completes the task at once.
     */
    public static class RechargePopup extends ScheduledTask {
        private WeakReference<MainActivity> activityRef;

        public RechargePopup(MainActivity act){
            activityRef=new WeakReference<MainActivity>(act);
        }

        @Override
        public void run() {
            PopupItem item=new PopupItem();
            item.setId("local_"+System.currentTimeMillis());
            item.setCancelTitle("下次吧");
            item.setConfirmTitle("去充值");
            item.setIntro("9.9首充");
            MainActivity act = activityRef.get();
            if (act == null) {
                complete();
                return;
            }
            act.showRechargeDialog(item);
        }
    }

    /**
     * Turns present and fail events into ad request stats under the given tag, type and page;
     * clicks and dismissals are ignored.
     */
    public static class TempAdCallback implements ADCallback {
        private final String tag;
        private final Adv_Type advType;
        private final PageName pageType;
        private Map<String, String> extraParams;

        public TempAdCallback(String tag, Adv_Type t, PageName pageType, Map<String,String> extraParams) {
            this.tag = tag;
            this.advType = t;
            this.pageType = pageType;
            this.extraParams = extraParams;
        }

        @Override
        public void onAdPresent(PresentModel aModel) {
            // Only tt presents are recorded, and only when the ad id is non-empty. Extra params
            // are merged over the id map.
            if (advType == Adv_Type.tt) {
                String adId = aModel.getAdId();
                if (StringUtil.isEmpty(adId)) {
                    return;
                }
                Map<String, String> adIdMap = StatUploader.createMap(adId);
                if(extraParams!=null&&extraParams.size()>0){
                    adIdMap.putAll(extraParams);
                }
                GuideActivity.recordAdRequestStatWithParams(tag, true, advType, pageType, adIdMap);
                Logger.e("TmpAdCallback", "onAdPresent");
            }
        }

        @Override
        public void onAdFailed(FailModel aModel) {
            // Failures are recorded for any type, with the full error text under errorcode.
            String adId = aModel.getAdId();
            Map<String, String> adIdMap = StatUploader.createMap(adId);
            adIdMap.put("errorcode", aModel.toFullMsg());
            if(extraParams!=null&&extraParams.size()>0){
                adIdMap.putAll(extraParams);
            }
            GuideActivity.recordAdRequestStatWithParams(tag, false, advType, pageType, adIdMap);
        }

        @Override
        public void onAdClick(ClickModel aModel) {
        }

        @Override
        public void onAdDismissed(DismissModel aModel) {
        }
    }

    /**
     * Shows the push-permission dialog through a weak reference; a collected screen completes the
     * task at once.
     */
    public static class PushPermissionTask extends ScheduledTask{
        private WeakReference<MainActivity> activityRef;

        public PushPermissionTask(MainActivity act){
            activityRef=new WeakReference<MainActivity>(act);
        }

        @Override
        public void run() {
            MainActivity act = activityRef.get();
            if (act == null) {
                complete();
                return;
            }
            act.showPushPermission();
        }
    }

    /**
     * Holds one pass-code result until TaskDispatcher runs it, then shows that code's dialog if
     * the screen is still reachable.
     */
    public static class SxPassCodeTask extends ScheduledTask {
        private WeakReference<MainActivity> activityRef;
        private PassCodeInfo sxInfo;
        public SxPassCodeTask(MainActivity act,PassCodeInfo inf){
            this.activityRef=new WeakReference<MainActivity>(act);
            this.sxInfo=inf;
        }
        @Override
        public void run() {
            MainActivity act = this.activityRef.get();
            if (act == null) {
                complete();
                return;
            }
            act.showSxPassCodeDialog(sxInfo);
        }
    }

    /**
     * Registered through addTabSameClickListener and never removed in this class.
     */
    public interface TabSameClickListener{
        void onSameTabClick(View clickView,int tabIndex);
    }

    /**
     * Carries the server's version info to showAppUpdateDialog; a collected screen completes the
     * task at once.
     */
    public static class AppUpdateTask extends ScheduledTask {
        private WeakReference<MainActivity> activityRef;
        private final VersionInfo updateInfo;
        public AppUpdateTask(MainActivity act, VersionInfo info){
            this.activityRef=new WeakReference<MainActivity>(act);
            this.updateInfo=info;
        }
        @Override
        public void run() {
            MainActivity act = this.activityRef.get();
            if (act == null) {
                complete();
                return;
            }
            act.showAppUpdateDialog(updateInfo);
        }
    }

    /**
     * Shows the promo dialog from huoDongData and huoDongBitmap on the screen, if it is still
     * reachable.
     */
    public static class HuoDongPopupTask extends ScheduledTask {
        private WeakReference<MainActivity> activityRef;
        public HuoDongPopupTask(MainActivity act){
            this.activityRef=new WeakReference<MainActivity>(act);
        }
        @Override
        public void run() {
            MainActivity act = this.activityRef.get();
            if (act == null) {
                complete();
                return;
            }
            act.showHuoDongDialog();
        }
    }

    /**
     * tab切换监听器
     */
    public interface TabChangeListener{
        /**
         * onTabChanged(int) compares getTabIndex2 with the selected index, and calls onTabSelected
         * for every selection whichever tab it is.
         */
        int getTabIndex2();
        void onTabSelected(int tabIndex);
    }

    /**
     * Listener for one download. It keeps its task ids, imports a finished book or installs a
     * finished APK, toasts failures, and removes itself from downloadTasks on success, error or
     * cancel.
     */
    private static class DownloadListener implements TaskBase {
        private final String logTag = DownloadListener.class
                .getSimpleName();
        List<String> taskIds = new ArrayList<String>();
        private final Bundle taskBundle;
        private final String apkName;
        private final String downloadUrl;

        @Override
        public void onSuccess(String taskID, Object o) {
            // The result object is cast to the saved file's path.
            handleDownloadSuccess(taskID, (String) o);
        }

        public DownloadListener(Bundle bundle) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            this.taskBundle = bundle;
            this.apkName = bundle.getString("apk_name");
            this.downloadUrl = bundle.getString("url");
        }

        public void handleDownloadSuccess(String taskID, String filePath) {

            Logger.i(logTag, "onSuccess(),task_id="+taskID+",url="+this.taskBundle.get("url"));
            // Removed first, so tracking ends even when the file turns out empty or missing.
            downloadTasks.remove(this);
            if (StringUtil.isEmpty(filePath)) {
                return;
            }
            File file = new File(filePath);
            if (!file.exists() ||file.length() == 0){
                return;
            }
            Logger.i(logTag, "onSuccess(),task_id="+taskID+",filePath="+filePath+",fileLen="+file.length());
            // A Book stored under ACTION_DOWNLOAD_COMPLETED in the bundle marks this as a book
            // download: the book is imported and the APK branch is skipped.
            Serializable bookExtra = this.taskBundle.getSerializable("ACTION_DOWNLOAD_COMPLETED");
            if (null != bookExtra && bookExtra instanceof Book) {
                try {
                    Book book = (Book) bookExtra;
                    BookImporter.importBook(SupperApplication.getInstance(), filePath, book);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return;
            }
            String suffix = FileUtil2.getFileSuffix(file);

            // A .apk suffix, in any case, stores a completion stat and hands the file to the
            // installer; other files are left where they were saved.
            if(suffix != null && suffix.equalsIgnoreCase(".apk")) {
                StatRecord record = StatRecord.getNewInstance();
                record.setPage("APK下载");
                record.setTarget("完成下载");
                record.setAction(ActionType.click.name());
                record.addParamForAction("url", downloadUrl);
                record.addParamForAction("appName",apkName);
                StatUploader.addToDB(record);
                ApkInstaller.installApk(file, SupperApplication.getInstance());
            }
        }

        @Override
        public void onError(String taskID, Throwable e) {
            Logger.i(logTag, "onError(),task_id="+taskID);
            downloadTasks.remove(this);
            // The failure toast runs on the UI thread and names the file from the bundle.
            SupperApplication.getInstance().postRunOnUi(new UITask(SupperApplication.getInstance(),this.taskBundle) {
                @Override
                public void run() {
                    String name = DownloadListener.this.taskBundle.getString("file_name");
                    ToastUtil.show(SupperApplication.getInstance(), name+"下载失败", Toast.LENGTH_LONG);
                }
            });
        }

        @Override
        public void onCanceled(String taskID) {
            Logger.i(logTag, "onCanceled(),task_id="+taskID);
            downloadTasks.remove(this);
        }

        @Override
        public List<String> getTaskIdList() {
            return taskIds;
        }

        @Override
        public void onCreated(Task task) {
            if(task==null){
                return ;
            }
            // Ids are collected for getTaskIdList. A URL containing .apk, case ignored, stores a
            // start stat.
            taskIds.add(task.getId());
            Logger.i(logTag, "onCreated(),task_id="+task.getId()+" created");
            if(StringUtil.isNotEmpty(downloadUrl)){
                String fromUrl = StringUtil.toLowerCase(downloadUrl);
                if(fromUrl.contains(".apk")) {
                    StatRecord record = StatRecord.getNewInstance();
                    record.setPage("APK下载");
                    record.setTarget("开始下载");
                    record.setAction(ActionType.click.name());
                    record.addParamForAction("url", downloadUrl);
                    record.addParamForAction("appName", apkName);
                    StatUploader.addToDB(record);
                }
            }
        }

        @Override
        public void onStatusChanged(String taskID, Task task,Task.Status newStatus,Task.Status oldStatus) {
            Logger.i(logTag, "onStatusChanged(),task_id="+taskID+",newStatus="+newStatus.name()+",oldStatus="+oldStatus.name());
        }

        @Override
        public TaskType getTaskType() {
            return TaskType.download;
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public boolean isDisabled() {
            return false;
        }

        @Override
        public void onProgressUpdate(String taskID, Task.Progress progress) {

        }

    }

    /**
     * 按键处理器
     */
    public interface KeyDownHandler{
        /**
         * Return true to consume the key and stop onKeyDown from asking later handlers.
         */
        boolean handleKeyDown(int keyCode,KeyEvent event);
    }

}
