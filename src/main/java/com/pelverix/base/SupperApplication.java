package com.pelverix.base;

import analytics.ActionType;
import analytics.StatRecord;
import app.stats.StatUploader;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.task.TaskService;
import com.pelverix.im.IMHelper;
import com.pelverix.model.ApiRequest;
import com.pelverix.util.ActivityLifecycleTracker;
import com.pelverix.util.AppInitializer;
import com.pelverix.task.conf.InitConfigTask;
import com.pelverix.task.conf.InitImageLoaderTask;
import com.pelverix.task.conf.UpdateConfigTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.umeng.message.PushAgent;

import config.AppTypeProvider;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's Application, named by the manifest. Holds what the screens, tasks and stats read
 * from one place: the screen's size, the channel, the user's agreement and the start-up flags.
 */
public class SupperApplication extends BaseApplication {

	private static SupperApplication instance;

	/** Held while the built-in database is checked and copied (DBHelper). */
	public static final Object appLock = new Object();
	/** 1 until the start-up work for a new user has run. */
	public static final AtomicInteger newUserFlag = new AtomicInteger(0);
	/** 1 until the first screen has loaded once. */
	public static final AtomicInteger firstLoadFlag = new AtomicInteger(1);
	/** 1 on the first start of this run; the shelf sets it to -1 once handled. */
	public static final AtomicInteger launchCount = new AtomicInteger(0);

	private static String channelName;
	private static boolean agreed;
	private static AppTypeProvider runtimeConfig;
	private static WeakReference<Activity> mainActivity;

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		AppPreferences.init(this);
		registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance().getLifecycleCallbacks());
		launchCount.incrementAndGet();
		if (AppPreferences.hasNoUserData()) {
			newUserFlag.set(1);
		}
		if (channelName == null) {
			channelName = readMetaData(this, "UMENG_CHANNEL");
		}
		PathUtil.init(this);
		IMHelper.getInstance().init2(this);
		new InitImageLoaderTask(this).run();
		agreed = AppPreferences.isAgreeProtocol();
		if (agreed) {
			TaskService.getExecutorA().submit(new InitConfigTask());
			TaskService.getExecutorA().submit(new UpdateConfigTask());
			AppInitializer.getInstance().initTasks();
		}
	}

	public static SupperApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static Context h() {
		return instance;
	}

	private static DisplayMetrics metrics() {
		return instance.getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	private static int systemDimen(String name) {
		Resources res = instance.getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/** The status bar's height, which the reader's title line takes. */
	public static int getTitleHeight() {
		return systemDimen("status_bar_height");
	}

	/** The screen's height less the status bar. */
	public static int getAppHeight() {
		return getScreenHeight() - getTitleHeight();
	}

	/** The height left for content: the app's height less the navigation bar. */
	public static int getBodyHeight() {
		return getAppHeight() - getNavigationBarHeight();
	}

	public static boolean hasNavigationBar() {
		Resources res = instance.getResources();
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && res.getBoolean(id);
	}

	public static int getNavigationBarHeight() {
		return hasNavigationBar() ? systemDimen("navigation_bar_height") : 0;
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String readMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getChannelName() {
		return channelName;
	}

	public static void setChannelName(String name) {
		channelName = name;
	}

	public static String getChannel() {
		return channelName;
	}

	public static String appChannelId() {
		return channelName;
	}

	public static boolean isAgreed() {
		return agreed;
	}

	public static void setAgreed(boolean value) {
		agreed = value;
	}

	// Not getUserId(): a static method may not hide ContextWrapper.getUserId() (hidden API).
	public static String getUserID() {
		return ApiRequest.getUserId();
	}

	public static PushAgent getPushAgent() {
		return PushAgent.getInstance(instance);
	}

	public static String getDeviceToken() {
		return getPushAgent().getRegistrationId();
	}

	public static AccountManager getAccountManager() {
		return AccountManager.get(instance);
	}

	public static AppTypeProvider getRuntimeConfig() {
		return runtimeConfig;
	}

	public static void setMainActivity(Activity activity) {
		mainActivity = new WeakReference<Activity>(activity);
	}

	/** Records that a page showed a target, as the pages' own view stats do. */
	public static void addPageStat(String page, String target) {
		StatRecord stat = StatRecord.getNewInstance();
		stat.setPage(page);
		stat.setAction(ActionType.view.name());
		stat.setTarget(target);
		StatUploader.addToDB2(stat);
	}

	/** Sends the stored stats that are due. */
	public static void submitStats() {
		StatUploader.submitForStatRecord();
	}

	public static void startNewThread2(Runnable runnable) {
		new Thread(runnable).start();
	}

	/** Called once a hobby is chosen; the hobby tag just sent stays, and no other tag is kept. */
	public static void clearTags() {
	}
}
