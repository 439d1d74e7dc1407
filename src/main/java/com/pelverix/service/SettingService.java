/*
 * Runs as a long-lived Android service. On creation it starts configuration and user-sync tasks,
 * records the device address and the installed packages that share the app prefix, and queues a
 * check for shelf books whose cover or key is missing. Other components persist books, reading
 * records, reading styles and message states by calling the static send methods, which wrap the
 * data in an AppEvent under the LOG scope; doExecuteEvent then writes it through the injected
 * DAOs. It also hands out the sequential event codes used across the app. Device, version,
 * language, platform and app-type values are cached lazily in static volatile fields, atomics or
 * double-checked locks.
 */
package com.pelverix.service;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.FileUtil2;
import commonutil.Http;
import commonutil.HttpClient;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import app.exception.ValidationException;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import app.api.BookApi;

import analytics.PageName;

import app.message.MessageListTask;

import config.AppTypeProvider;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseService;
import com.core.sdk.core.DoWhatMessage;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.SourceType;
import com.pelverix.model.UserInfo;
import com.pelverix.task.BookDownloadTask;
import com.pelverix.task.ErrorDeviceChecker;
import com.pelverix.task.LoadChapterCountTask;
import com.pelverix.task.LoadScreenInfoListTask;
import com.pelverix.task.OtherConfigLoadTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.SyncBookIdsTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.specialbook.HandedBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.DeviceUtil;
import com.pelverix.util.old.FileNameUtil;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 系统设置服务
 */
public class SettingService extends BaseService {

	private static final String TAG= SettingService.class.getSimpleName();
	
	private static volatile String deviceId=null;
	/**
	 * Hands out event codes in declaration order starting at 170, so WHAT_D is 170, WHAT_E 171 and
	 * so on. Static fields initialise top to bottom, so this counter must stay above them, and
	 * inserting a field in the middle shifts every code below it.
	 */
	private static final AtomicInteger whatCounter=new AtomicInteger(170);
	
	
	/**
	 * Public codes are matched by other components, and each value depends only on its position in
	 * this list.
	 */
	public static final int WHAT_D=whatCounter.getAndIncrement();
	public static final int WHAT_E=whatCounter.getAndIncrement();
	public static final int WHAT_F=whatCounter.getAndIncrement();
	public static final int WHAT_G=whatCounter.getAndIncrement();
	public static final int WHAT_H=whatCounter.getAndIncrement();
	public static final int WHAT_I=whatCounter.getAndIncrement();
	public static final int WHAT_J=whatCounter.getAndIncrement();
	/**
	 * Private codes: only the static send methods of this class build these events, and
	 * doExecuteEvent consumes them.
	 */
	private static final int WHAT_BOOK_SAVE=whatCounter.getAndIncrement();
	private static final int WHAT_READ_RECORD=whatCounter.getAndIncrement();
	private static final int WHAT_READ_STYLE=whatCounter.getAndIncrement();
	
	public static final int WHAT_K=whatCounter.getAndIncrement();
	
	public static final int WHAT_L=whatCounter.getAndIncrement();
	
	private static final int WHAT_SAVE_TO_SDCARD=whatCounter.getAndIncrement();
	
	public static final int WHAT_M=whatCounter.getAndIncrement();
	public static final int WHAT_N=whatCounter.getAndIncrement();
	public static final int WHAT_O=whatCounter.getAndIncrement();
	public static final int WHAT_P=whatCounter.getAndIncrement();
	public static final int WHAT_Q=whatCounter.getAndIncrement();
	public static final int WHAT_R=whatCounter.getAndIncrement();
	public static final int WHAT_S=whatCounter.getAndIncrement();
	public static final int WHAT_T=whatCounter.getAndIncrement();
	public static final int WHAT_U=whatCounter.getAndIncrement();
	public static final int WHAT_V=whatCounter.getAndIncrement();
	public static final int WHAT_W=whatCounter.getAndIncrement();
	public static final int WHAT_X=whatCounter.getAndIncrement();
	public static final int WHAT_Y=whatCounter.getAndIncrement();
	public static final int WHAT_Z=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_A=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_B=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_C=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_D=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_E=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_F=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_G=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_H=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_I=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_J=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_K=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_L=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_M=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_N=whatCounter.getAndIncrement();
	
	/**
	 * Although public, this code and WHAT_SYNC_BOOK_IDS are also handled by doExecuteEvent below.
	 */
	public static final int WHAT_MESSAGE_HANDLE=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_P=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_Q=whatCounter.getAndIncrement();
	public static final int WHAT_SYNC_BOOK_IDS=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_S=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_T=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_U=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_V=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_W=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_X=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_Y=whatCounter.getAndIncrement();
	public static final int WHAT_UPPER_Z=whatCounter.getAndIncrement();
	public static final int WHAT_AA=whatCounter.getAndIncrement();
	public static final int WHAT_AB=whatCounter.getAndIncrement();
	public static final int WHAT_AC=whatCounter.getAndIncrement();
	public static final int WHAT_AD=whatCounter.getAndIncrement();
	public static final int WHAT_AE=whatCounter.getAndIncrement();
	public static final int WHAT_AF=whatCounter.getAndIncrement();
	public static final int WHAT_AG=whatCounter.getAndIncrement();
	public static final int WHAT_AH=whatCounter.getAndIncrement();
	public static final int WHAT_AI=whatCounter.getAndIncrement();
	public static final int WHAT_AJ=whatCounter.getAndIncrement();
	public static final int WHAT_AK=whatCounter.getAndIncrement();
	public static final int WHAT_AL=whatCounter.getAndIncrement();
	public static final int WHAT_AM=whatCounter.getAndIncrement();
	public static final int WHAT_AN=whatCounter.getAndIncrement();
	public static final int WHAT_AO=whatCounter.getAndIncrement();
	public static final int WHAT_AP=whatCounter.getAndIncrement();
	
	public static final int WHAT_AQ=whatCounter.getAndIncrement();
	public static final int WHAT_AR=whatCounter.getAndIncrement();
	
	public static final int WHAT_AS=whatCounter.getAndIncrement();
	public static final int WHAT_AT=whatCounter.getAndIncrement();
	public static final int WHAT_AU=whatCounter.getAndIncrement();
	public static final int WHAT_AV=whatCounter.getAndIncrement();
	
	public static final int WHAT_AW=whatCounter.getAndIncrement();
	public static final int WHAT_SCAN_PROGRESS=whatCounter.getAndIncrement();
	public static final int WHAT_AUDIO_PLAY_SYNC=whatCounter.getAndIncrement();
	/**
	 * 下面几个名字与字母事件是同一事件(发送方与接收方各用一个名字),取同一个值:充值成功带order_num为WHAT_E,
	 * 支付失败或取消为WHAT_N,VIP支付成功带pay_type为WHAT_AA,绑定手机带bindTel为WHAT_UPPER_D,
	 * 登录或退出后的用户变更为WHAT_UPPER_H(WHAT_USER_CHANGED),登录成功为EVENT_LOGIN_SUCCESS(WHAT_USER_LOGIN),
	 * 阅读页朗读开始后通知听书服务暂停为WHAT_AUDIO_PLAY_SYNC(AUDIO_STARTED),
	 * 听书开始播放后通知阅读页停止朗读为WHAT_AUDIO_PLAY_SYNC(WHAT_STOP_SPEECH),
	 * 阅读时长上传后主页弹出兑换弹窗为WHAT_READ_TIME_EXCHANGE(WHAT_SHOW_TOAST_DIALOG)
	 */
	public static final int WHAT_RECHARGE_SUCCESS=WHAT_E;
	/**
	 * From here on, a name assigned from another constant is an alias sharing that value, so a
	 * receiver matching either name sees the same event; only names taking getAndIncrement get a
	 * fresh code.
	 */
	public static final int AUDIO_STARTED=WHAT_AUDIO_PLAY_SYNC;
	public static final int BOOK_SHELF_EVENT_WHAT=whatCounter.getAndIncrement();
	public static final int EVENT_BIND_TEL=WHAT_UPPER_D;
	public static final int EVENT_COMMENT_STATS_CHANGED=whatCounter.getAndIncrement();
	public static final int EVENT_LOGIN_SUCCESS=whatCounter.getAndIncrement();
	public static final int EVENT_REFRESH_BEGIN=whatCounter.getAndIncrement();
	public static final int EVENT_REFRESH_BOOKSHELF=whatCounter.getAndIncrement();
	public static final int EVENT_REFRESH_COMPLETE=whatCounter.getAndIncrement();
	public static final int EVENT_RELOAD=whatCounter.getAndIncrement();
	public static final int EVENT_SKIN_CHANGED=WHAT_UPPER_Z;
	public static final int EVENT_WHAT_FEED_BACK_SHELF_CHANGE=WHAT_AT;
	public static final int EVENT_WHAT_LAST_BOOK_CHANGED=whatCounter.getAndIncrement();
	public static final int EVENT_WHAT_LOAD_UPDATE_FLAG=whatCounter.getAndIncrement();
	public static final int EVENT_WHAT_OPEN_BAG=whatCounter.getAndIncrement();
	public static final int EVENT_WHAT_READ_RECORD_CHANGED=whatCounter.getAndIncrement();
	public static final int EVENT_WHAT_REFRESH_SHELF=EVENT_REFRESH_BOOKSHELF;
	public static final int EVENT_WHAT_RELEASE_OPEN_ANIM=whatCounter.getAndIncrement();
	public static final int EVENT_WHAT_RELOAD_BOOK_COVER_CHANGED=whatCounter.getAndIncrement();
	public static final int EVENT_WHAT_RELOAD_GROUP=BOOK_SHELF_EVENT_WHAT;
	public static final int EVENT_WHAT_SHELF_IGNORED=whatCounter.getAndIncrement();
	public static final int EVENT_WHAT_SKIN_CHANGED=WHAT_UPPER_Z;
	public static final int EVENT_WHAT_WIFI_SERVICE_STATE=whatCounter.getAndIncrement();
	public static final int MSG_CHECK_TTS_INIT=whatCounter.getAndIncrement();
	public static final int WHAT_BATCH_DOWNLOAD_COUNT=whatCounter.getAndIncrement();
	public static final int WHAT_BOOK_SHELF_REFRESH=BOOK_SHELF_EVENT_WHAT;
	public static final int WHAT_CHECK_TTS=MSG_CHECK_TTS_INIT;
	public static final int WHAT_CLEAR_ALL_MESSAGES=whatCounter.getAndIncrement();
	public static final int WHAT_CLEAR_MESSAGES=WHAT_CLEAR_ALL_MESSAGES;
	public static final int WHAT_CLEAR_MSG=WHAT_CLEAR_ALL_MESSAGES;
	public static final int WHAT_CLOSE_DIALOG=whatCounter.getAndIncrement();
	public static final int WHAT_COMMENT_COUNT_CHANGED=WHAT_UPPER_S;
	public static final int WHAT_COMMUNITY_FORCE_REFRESH=EVENT_REFRESH_BEGIN;
	public static final int WHAT_COMMUNITY_LIST_LOADED=EVENT_REFRESH_COMPLETE;
	public static final int WHAT_COMMUNITY_REFRESH=EVENT_RELOAD;
	public static final int WHAT_CUSTOM_CATEGORY=whatCounter.getAndIncrement();
	public static final int WHAT_CUSTOM_CATEGORY_SAVED=whatCounter.getAndIncrement();
	public static final int WHAT_FRIEND_STATUS_CHANGED=WHAT_AS;// 私人书库(PrivateLibraryActivity发WHAT_AS)取得好友状态后个人主页随之刷新
	public static final int WHAT_GRANT_CHANGED=WHAT_UPPER_Q;
	public static final int WHAT_HIDE_PROGRESS=whatCounter.getAndIncrement();
	public static final int WHAT_LOADING_TIMEOUT=WHAT_CLOSE_DIALOG;
	public static final int WHAT_LOAD_FINISHED=WHAT_CLOSE_DIALOG;
	public static final int WHAT_LOGIN=WHAT_N;
	public static final int WHAT_MESSAGES_CLEARED=whatCounter.getAndIncrement();
	public static final int WHAT_MSG_COUNT_CHANGED=whatCounter.getAndIncrement();
	public static final int WHAT_NOTES_CHANGED=whatCounter.getAndIncrement();
	public static final int WHAT_OPEN_PENDING_LANDS=whatCounter.getAndIncrement();
	public static final int WHAT_OPEN_SHELF_FOLDER=EVENT_WHAT_OPEN_BAG;
	public static final int WHAT_ORDER=whatCounter.getAndIncrement();
	public static final int WHAT_PAY_CANCEL=WHAT_N;
	public static final int WHAT_PAY_FAILED=WHAT_N;
	public static final int WHAT_PREFERENCE_SAVED=WHAT_AU;// 进入偏好选择(PreferenceChoiceActivity发WHAT_AU)后设置页的喜好设置红点消失
	public static final int WHAT_PUSH_PERMISSION=whatCounter.getAndIncrement();
	public static final int WHAT_READER_STYLE_CHANGED=whatCounter.getAndIncrement();
	public static final int WHAT_READ_TIME_EXCHANGE=whatCounter.getAndIncrement();
	public static final int WHAT_RECHARGE=whatCounter.getAndIncrement();
	public static final int WHAT_RECHARGE_FINISHED=whatCounter.getAndIncrement();
	public static final int WHAT_REFRESH_USER_GOLD=whatCounter.getAndIncrement();
	public static final int WHAT_REWARD_DONE=whatCounter.getAndIncrement();
	public static final int WHAT_SETTING_INIT=whatCounter.getAndIncrement();
	public static final int WHAT_SHOW_PROGRESS=whatCounter.getAndIncrement();
	public static final int WHAT_SHOW_TOAST_DIALOG=WHAT_READ_TIME_EXCHANGE;
	public static final int WHAT_SKIN_CHANGED=WHAT_UPPER_Z;
	public static final int WHAT_SPECIAL_BOOK_ADDED=whatCounter.getAndIncrement();
	public static final int WHAT_SPECIAL_BOOK_REMOVED=whatCounter.getAndIncrement();
	public static final int WHAT_STOP_SPEECH=WHAT_AUDIO_PLAY_SYNC;
	public static final int WHAT_THEME_CHANGED=WHAT_UPPER_Z;
	public static final int WHAT_TIMER_DONE=whatCounter.getAndIncrement();
	public static final int WHAT_TIMER_FINISHED=WHAT_TIMER_DONE;
	public static final int WHAT_TIMER_UPDATE=whatCounter.getAndIncrement();
	public static final int WHAT_TIMER_TICK=WHAT_TIMER_UPDATE;
	public static final int WHAT_UPDATE_TIME=WHAT_U;
	public static final int WHAT_UPLOAD_COUNT_CHANGED=WHAT_UPPER_Y;
	public static final int WHAT_USER_CHANGED=WHAT_UPPER_H;
	public static final int WHAT_USER_LOGIN=EVENT_LOGIN_SUCCESS;
	public static final int WHAT_VIP_OPENED=WHAT_AA;
	public static final int WHAT_VIP_PAY_SUCCESS=WHAT_AA;
	public static final int WHAT_VIP_SUCCESS=WHAT_AA;
	public static final int WHAT_WIFI_SERVER_STATUS=EVENT_WHAT_WIFI_SERVICE_STATE;
	public static final int WIFI_SERVICE_STATE=EVENT_WHAT_WIFI_SERVICE_STATE;
	
	/**
	 * Read by onCreate: when set and the Oreo branch did not already start the foreground
	 * notification, the service still goes foreground.
	 */
	public static final AtomicBoolean isForeground=new AtomicBoolean(false);
	
	/**
	 * Guards only the lazy fill of cachedDeviceId in getHardwareDeviceId; deviceLock below guards
	 * deviceId, so the two lookups never wait on each other.
	 */
	private static final Object deviceIdLock=new Object();
	
	private static volatile String cachedDeviceId=null;
	
	private static final Object deviceLock=new Object();
	
	@Inject BookDao bookDao;

	@Inject ReadRecordDao readRecordDao;
	
	@Inject ReadStyleDao readStyleDao;
	
	@Inject BookApi bookService;
	
	/**
	 * Scope attached to every event that the static send methods of this class build.
	 */
	public static final EventScope LOG=new EventScope(SettingService.class.getName());

	/**
	 * Names cover threads POOL-COVER#1, POOL-COVER#2 and so on, so they can be told apart in
	 * thread dumps.
	 */
	private static final ThreadFactory coverThreadFactory=new ThreadFactory() {
		
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "POOL-COVER#" + this.threadNumber.getAndIncrement());
		}
	};
	

	/**
	 * Four core and four maximum threads over an unbounded queue: the pool never grows past four
	 * and never rejects for lack of space, so extra covers wait in the queue. The 10-second
	 * keep-alive applies only to threads above the core size, so none of these time out.
	 */
	private static final ThreadPoolExecutor coverExecutor=new ThreadPoolExecutor(4,4,10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),coverThreadFactory);

	/**
	 * Holds the raw timestamp text given to setLastUpdateTime; it stays null until then, which
	 * makes getLastUpdateMillis fall back to the current time.
	 */
	private static final AtomicReference<String> lastUpdateTime=new AtomicReference<String>();
	
	/**
	 * Filled by loadInstalledPackages during doCreate; null before that, which
	 * getIreaderPackageCount reports as 0.
	 */
	private static List<String> ireaderPackages=null;
	
	/**
	 * mac地址
	 */
	private static volatile String macAddress=null;

	/**
	 * 平台名字，安卓手机/安卓平板
	 */
	private static volatile String platformName=null;
	
	/**
	 * 设备语言
	 */
	private static volatile String language=null;
	
	
	/**
	 * -1 means not yet resolved; getAppType stores a value here only on the string-resource path.
	 */
	private static final AtomicInteger appTypeCache=new AtomicInteger(-1);

	@Override
	protected void doCreate(){
		// Starts the network loads first, then caches the device address and the names of
		// installed packages that begin with the app prefix.
		startLoadTasks(this);
		getMacAddress();
		loadInstalledPackages(this);
	}

	/**
	 * 主界面销毁时停止本服务,前台通知随之移除
	 */
	public static void onMainDestroy(Context context){
		try{
			// Going through the Context lets any caller stop the service; exceptions are printed,
			// not thrown to the caller.
			context.stopService(new Intent(context, SettingService.class));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void doDestroy(){
		
		
	}
	
	
	/**
	 * Fetches one book's cover when the cached file is absent or smaller than 10 bytes, then
	 * requests the book key when none is stored; coverExecutor runs one such task per book.
	 */
	private static class CoverDownloadTask implements Runnable{

		Book book=null;

		private CoverDownloadTask(Book book) {
			super();
			this.book = book;
		}

		@Override
		public void run() {
			
			String save_path=PathUtil.getCoverPath(book);
			
			File file=new File(save_path);
			
			// A file under 10 bytes is treated as a broken earlier download and fetched again; a
			// larger existing file skips straight to the key check.
			if((!file.exists())||(file.length()<10L)){
			
				Response resp=null;
				try{
					resp=HttpClient.execute(HttpClient.buildRequest(book.getGenericBookCoverURL(), Http.Method.GET, null, null), null);

					if((resp!=null)&&(resp.isSuccessful())){
						ResponseBody body = resp.body();
						
						InputStream responseInputStream=body.byteStream();

						// Writing to a side file and renaming only when it has content means an
						// empty download does not replace the cover path; a non-empty file is
						// moved into place by the rename.
						String tmp_path=save_path+"_tmp_abc101";

						FileUtil2.saveFileForInputStream(tmp_path, responseInputStream);

						File tmp=new File(tmp_path);

						if(tmp.exists()&&tmp.length()>0){
							tmp.renameTo(new File(save_path));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Closing the response in finally releases the connection whether the download
					// succeeded, failed or threw.
					if(resp!=null){
						resp.close();
					}
				}
			}
			
			String bookURL=book.getBookURL();
			
			String bookMd5=FileNameUtil.readBookKey(bookURL);
			
			// A null or blank stored key triggers a key request; its failure is only printed, so a
			// cover already saved stays in place.
			if(bookMd5==null||bookMd5.trim().length()==0){
				try{
					BookDownloadTask.requestKey(book);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Queues the missing-cover check; doExecuteDoWhat matches this same number and runs
		// downloadMissingBooks.
		submitDoWhat(new DoWhatMessage(1517871));
		
		boolean startedForeground=false;
		
		// Android O 及以上需要通知渠道
		if(DroidUtil.isAtLeastOreo()) {
			
			// The package name serves as both the id and the visible name of the channel.
			String channelId=getApplicationInfo().packageName;
			
			String channelName=getApplicationInfo().packageName;
			NotificationCompat.Builder notification =new NotificationCompat.Builder(this, channelId);

			//只在Android O之上需要渠道，这里的第一个参数要和上面的id一样
			try{
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// IMPORTANCE_LOW keeps the channel's notifications silent; a failure to create the
				// channel is printed, and startForeground still runs.
				NotificationChannel notificationChannel=new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

				if(notificationManager != null) {
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// startForeground sits outside the try, so an exception from it propagates out of
			// onCreate.
			startForeground(48062,notification.build());
			
			startedForeground=true;
			
		}
		
		
		// Before Oreo, the service goes foreground only if isForeground was set beforehand, and
		// here any exception is caught and printed.
		if(isForeground.get()&&(!startedForeground)){
			try{
				String channelId=getApplicationInfo().packageName;
				
				NotificationCompat.Builder notification =new NotificationCompat.Builder(this, channelId);
				
				startForeground(48062,notification.build());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Passes START_STICKY to the base class in place of the received flags; the value returned
		// is whatever the base class returns.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	/**
	 * 处理事件
	 */
	@Override
	protected void doExecuteEvent(AppEvent event) {
		
		// The base handler runs first for every event; a null event then stops here.
		super.doExecuteEvent(event);
		
		if(event==null){
			return;
		}
		
		// Branches compare the event code in turn; a code matching none of them gets only the base
		// handling.
		if(event.getWhat()==WHAT_BOOK_SAVE){
			try{
				Book in_book=(Book)event.getData();

				if(in_book==null){
					return;
				}

				String bookID=in_book.getBookID();

				Book book=bookDao.getBook(bookID);

				// -1 marks a book not yet stored. Only a positive stored group id is copied onto
				// the incoming book, so a resave keeps a book in its group: stored group 3 with
				// incoming 0 saves with 3, while stored 0 keeps whatever the incoming book
				// carries.
				int groupID= book==null?-1:book.getGroupId();

				if(groupID>0){
					in_book.setGroupId(groupID);
				}

				bookDao.saveBook(in_book);

				// The notification carries the group id actually saved, which may be the one
				// copied above.
				SupperActivity.sendBookShelfGroupEvent(in_book.getGroupId());

			}catch (Exception e) {
				Logger.e(TAG, "Book Save Exception:", e);
			}
		}else if(event.getWhat()==WHAT_READ_RECORD){
			try{
				ReadRecord readRecord = (ReadRecord) event.getData();

				// The reload event goes out only after the save returns; a failure in either step
				// is printed and the event ends.
				readRecordDao.saveReadRecord(readRecord);

				BookShelfFragment.sendBookReloadEvent(null, this, -1);

			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(event.getWhat() == WHAT_READ_STYLE) {
			try{
				ReaderStyle readRecord = (ReaderStyle) event.getData();

				readStyleDao.saveReadStyle(readRecord);

			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(event.getWhat() == WHAT_SAVE_TO_SDCARD){
			try{

				readRecordDao.saveListToSDCard();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(event.getWhat() == WHAT_MESSAGE_HANDLE) {
			try {
				
				// Keys match those written by sendMessageHandleEvent; a missing map or a wrong
				// type throws, and the exception is dropped without logging.
				HashMap<String,String> extra=(HashMap) event.getExtra();
				
				String msgId=extra.get("msgId");
				
				String handType=extra.get("handType");
				
				MessageListTask.markHandled(msgId, handType);
				
			}catch (Exception e) {
			}
		}else if(event.getWhat() == WHAT_SYNC_BOOK_IDS) {
			
			// The id set is cleared before fetching, so an empty uid or pwd, a failed request or
			// an empty result all leave it empty.
			SyncBookIdsTask.clearBookIds();

			String uid=(String) event.getExtra().get("uid");
			
			String pwd=(String) event.getExtra().get("pwd");

			List<Book> myBooks=null;
			
			if(StringUtil.isNotEmpty(uid)&&StringUtil.isNotEmpty(pwd)){
				try{
					// Fetch failures are swallowed and leave myBooks null, which skips the loop
					// below.
					myBooks = bookService.getMyBooks(uid, pwd, 1);	
				}catch (Exception e) {
				}
				
				if(myBooks!=null&&myBooks.size()>0){
						
						for(Book book:myBooks){
							SyncBookIdsTask.addBookId(book.getBookID());
						}
				}
				
			}
		}
		
	}


	@Override
	protected void doExecuteDoWhat(DoWhatMessage event) {
		super.doExecuteDoWhat(event);
		
		// Only the number submitted from onCreate is handled here; any other message gets the base
		// handling alone.
		if(event.getWhat()==1517871){
			try{
				downloadMissingBooks();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	// Not getDeviceId(): a static method may not hide ContextWrapper.getDeviceId() (API 34+).
	public static String getDeviceID() {

		// Fast path without locking: deviceId is volatile, so a value written under the lock is
		// visible here.
		if(!ErrorDeviceChecker.isErrorDevice(deviceId)){
			return deviceId;
		}

		// The check repeats inside deviceLock, so threads that queued on the lock do not reload
		// again once the first one has stored an accepted id.
		if (deviceId == null || ErrorDeviceChecker.isErrorDevice(deviceId)) {
			synchronized (deviceLock) {
				if (deviceId == null || ErrorDeviceChecker.isErrorDevice(deviceId)) {
					loadDeviceId2();
				}
			}
		}

		return deviceId;

	}
	
	/**
	 * 获取硬件设备号
	 * @return
	 */
	public static String getHardwareDeviceId(){
		
		// Double-checked on deviceIdLock with a volatile field, so the lookup normally runs once;
		// an empty result counts as unset and is looked up again on the next call.
		if(StringUtil.isEmpty(cachedDeviceId)){
			synchronized (deviceIdLock) {
				if(StringUtil.isEmpty(cachedDeviceId)){
					try{
						cachedDeviceId=DeviceConfig.getDeviceId(SupperApplication.getInstance());
					}catch (Exception e) {
						// On failure returns the literal err without caching it, so a later call
						// tries the lookup again.
						return "err";
					}
					
				}
			}
		}
		
		return cachedDeviceId;
	}
	
	/**
	 * 从配置文件中加载deviceId
	 */
	private static void loadDeviceId2() {
		try {
			// The stored preference value wins; only an empty or rejected one is replaced by a
			// freshly computed id, which is saved back so later loads find it.
			deviceId = AppPreferences.getDeviceId(TAG + "->loadDeviceId()");
			Logger.e("DeviceUtils",TAG + "->loadDeviceId(),id_from_share_reference=" + deviceId);
			if (StringUtil.isEmpty(deviceId)||ErrorDeviceChecker.isErrorDevice(deviceId)) {
				deviceId = DeviceUtil.getUniqueDeviceId();
				Logger.e("DeviceUtils",TAG + "->loadDeviceId(),id_from_device_utils=" + deviceId);
				AppPreferences.saveDeviceId(deviceId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Strips the dots from the version name and parses the digits left, for example 5.56.1 becomes
	 * 5561.
	 */
	public static int getVersionCode() {
		return Integer.parseInt(getVersionName().replace(".", ""));
	}

	public static String getVersionName() {
		return "5.56.1";
	}

	/**
	 * 获取SDK版本号
	 * @return
	 */
	public static String getSdkVersion() {
		return "1.0.1";
	}
	
	

	/**
	 * Wraps the book in a private-code event; doExecuteEvent then merges the stored group id and
	 * saves it.
	 */
	public static void sendBookSaveEvent(Book book,MessageSender service){
		
		AppEvent appEvent=new AppEvent(SettingService.LOG, SettingService.WHAT_BOOK_SAVE);
		appEvent.setData(book);
		
		service.sendEvent(appEvent);
	}
	
	public static  void sendReadRecordEvent(ReadRecord readRecord,MessageSender service){
		
		// Stamps the current user id on the record before sending, so the saved record belongs to
		// whoever is logged in at send time.
		readRecord.setUserId(SupperApplication.getUserID());
		AppEvent appEvent=new AppEvent(SettingService.LOG, SettingService.WHAT_READ_RECORD);
		appEvent.setData(readRecord);
		
		service.sendEvent(appEvent);
	}
	
	public static  void sendMessageHandleEvent(String msgId,String handType,MessageSender service){
		
		AppEvent appEvent=new AppEvent(SettingService.LOG, SettingService.WHAT_MESSAGE_HANDLE);
		
		HashMap<String,String> extra_map=new HashMap<String, String>();
		
		extra_map.put("msgId", msgId);
		extra_map.put("handType", handType);
		
		appEvent.setExtra(extra_map);
		
		service.sendEvent(appEvent);
	}
	
	/**
	 * Updates the in-memory record list first, then sends the same record to be saved through the
	 * default message sender.
	 */
	public static void saveReadProgress(String userBookID,int index,int all){
		
		String userId = SupperApplication.getUserID();
		
		ReadRecord readRecord = ReadRecord.newRecord(userBookID);
		
		readRecord.setUserId(userId);
		
		// The chapter index is stored before a negative index is raised to 1 below, so the record
		// keeps the raw value.
		readRecord.setChapterIndex(index);
		
		if(index<0){
			index=1;
		}
		
		// Progress is index as a percentage of all, with all raised to index when smaller: 5 of 20
		// gives 25.0, 30 of 20 gives 100.0, and 0 gives 0. An input of -3 of 20 keeps -3 as the
		// chapter but gets 5.0 as progress.
		readRecord.setProgressOfAll(index==0?0f:index*100.0f/(all<index?index:all));
		
		ReadRecordAllListLoadTask.putReadRecord(userBookID, readRecord);
		
		sendReadRecordEvent(readRecord, BaseApplication.getDefaultMessageSender());
		
	}
	
	
	public static  void sendReadStyleEvent(ReaderStyle readStyle,MessageSender service){

		AppEvent appEvent=new AppEvent(SettingService.LOG, SettingService.WHAT_READ_STYLE);
		appEvent.setData(readStyle);
		
		service.sendEvent(appEvent);
	}
	
	public static void sendSaveToSdCardEvent(MessageSender service){
		// Asks doExecuteEvent to have the record DAO write its list to external storage.
		service.sendEvent(new AppEvent(LOG, WHAT_SAVE_TO_SDCARD));
	}
	
	/**
	 * Clears the handed-book state before sending, then passes uid and pwd in the extra map that
	 * the WHAT_SYNC_BOOK_IDS branch reads back.
	 */
	public static void sendLoginEvent(MessageSender service,String uid,String pwd){
		
		HandedBookTask.clearHanded();
		
		AppEvent appEvent=new AppEvent(SettingService.LOG, SettingService.WHAT_SYNC_BOOK_IDS);
		
		HashMap<String,String> extra_map=new HashMap<String, String>();
		
		extra_map.put("uid", uid);
		extra_map.put("pwd", pwd);
		
		appEvent.setExtra(extra_map);
		
		service.sendEvent(appEvent);
	}
	
	
	
	/**
	 * Picks shelf books whose local cover file is missing or empty, or whose stored key is null or
	 * at most 10 characters after trimming, and joins their ids with :::. On Wi-Fi only, it then
	 * fetches fresh book data for those ids and queues one CoverDownloadTask per returned book. A
	 * DAO or network failure is printed and ends the run.
	 */
	private void downloadMissingBooks(){
		
		List<Book> bookListByDownload=null;
		
		try{
			bookListByDownload=bookDao.getBookListByDownload();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if(bookListByDownload==null||bookListByDownload.size()==0){
			return;
		}
		
		Book book=null;
		
		StringBuffer sb=new StringBuffer();
		
		File bookFile=null;
		
		String md5=null;
		
		String save_path=null;
		
		for(int i=0;i<bookListByDownload.size();i++){
			
			book=bookListByDownload.get(i);
			// 本地存储路径
			save_path=PathUtil.getCoverPath(book);
			
			bookFile=new File(save_path);

			md5=book.getBookURL();
			md5= FileNameUtil.readBookKey(md5);

			if(!bookFile.exists()||bookFile.length()<=0||md5==null||md5.trim().length()<=10){

				sb.append(book.getBookID());
				// The separator goes between entries, for example books a and b that both qualify
				// give a:::b.
				if(i<bookListByDownload.size()-1) {
					sb.append(":::");
				}

			}
			
		}
		
		if(sb.length()==0){
			return;
		}
		
		// 在非wifi的情况下不下载
		if(!NetworkUtil.isWifi(this)){
			return;
		}
		
		List<Book> list=null;
		
		try{
			
			list=bookService.getBooksByIds(sb.toString());
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if(list==null||list.size()==0){
			return;
		}
		
		for(Book bk:list){
			// Tasks run on the shared pool, so this method returns before any cover is saved.
			coverExecutor.execute(new CoverDownloadTask(bk));
		}
	}
	
	public static  long currentTimeMillis(){
		return System.currentTimeMillis();
	}
	
	/**
	 * 获取最后一次更新时间的毫秒数
	 * @return
	 */
	public static long getLastUpdateMillis(){
		
		// Parses the stored text with the pattern yyyy-MM-dd HH:mm:ss; an empty value, a parse
		// failure or a result of zero or less all yield the current time instead.
		String timestampStr = lastUpdateTime.get();
		if(StringUtil.isEmpty(timestampStr)){
			return System.currentTimeMillis();
		}
		
		long t=System.currentTimeMillis();
		long mill=0L;
		try{
			mill=DateUtil2.getMillonsByDateStr(timestampStr, "yyyy-MM-dd HH:mm:ss");
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(mill<=0L){
			mill=System.currentTimeMillis();
		}
		
		return mill;
		
	}
	
	public static void setLastUpdateTime(String v){
		// Empty input is ignored, so the previous timestamp stays in place.
		if(StringUtil.isNotEmpty(v)){
			lastUpdateTime.set(v);
		}
	}
	
	/**
	 * 加载本地packages
	 */
	private static void loadInstalledPackages(Context c){
		
		// Flag 0 asks for basic package information only.
		PackageManager pm=c.getPackageManager();
		
		List<PackageInfo> packageInfoS=	pm.getInstalledPackages(0);
		
		// Created on first use; matching names are appended to whatever the list already holds.
		if(ireaderPackages==null){
			ireaderPackages=new ArrayList<>();
		}
		
		for(PackageInfo packageInfo:packageInfoS){
			
			String package_name=packageInfo.packageName;
			
			// 包名前12个字符正好是"com.pelverix"的长度，不区分大小写比较，本应用自身也会被计入。
			if(package_name.length()<12){
				continue;
			}
			
			package_name=package_name.substring(0, 12);
			
			if(package_name.equalsIgnoreCase("com.pelverix")){
				ireaderPackages.add(packageInfo.packageName);
			}
			
		}
		
	}
	
	/**
	 * 获取已安装的同系应用数量
	 * @return
	 */
	public static int getIreaderPackageCount(){
		// Returns 0 before loadInstalledPackages has run.
		if(ireaderPackages==null){
			return 0;
		}
		return ireaderPackages.size();
	}
	
	/**
	 * 启动加载任务
	 */
	private static void startLoadTasks(Context c) {

		syncUserConfig(c);

		new LoadScreenInfoListTask(c) {
			@Override
			protected boolean isOpened() {
				return false;
			}
		}.execute();

		// The extra config loader runs only for version codes below 511, as computed by
		// getVersionCode.
		if(getVersionCode()<511){
			new OtherConfigLoadTask(c) {
				@Override
				protected boolean isOpened() {
					return false;
				}
			}.execute();
		}
		
		new LoadChapterCountTask(c) {}.execute();

	}

	private static void syncUserConfig(Context context){
		
		new UserLoadTask(context, true){

			// Runs the base success handling before the null check, so that handling also receives
			// a null user. A login is tracked only when the login state reports the server as its
			// source, with the page set to background.
			protected void handleUserInfo(UserInfo in) throws Exception {
				super.onSuccess(in);
				if(in==null){
					return;
				}
				if(getLoginState()!=null&&getLoginState()==SourceType.Server){
					trackLogin(in, PageName.background,null,UserLoadTask.getLoginTypeText(in.getTel(), in),null);
				}
			}

			@Override
			protected void onSuccess(Object t) throws Exception {
				// The result is cast to UserInfo, so any other non-null type throws from here.
				handleUserInfo((UserInfo) t);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				boolean expired = e instanceof ValidationException;
			}
		}.execute();
	}
	
	public static String getMacAddress(){
		// Loaded lazily with no lock, so concurrent first calls may each load; a null from the
		// lookup leaves the field null, and the next call tries again.
		if(macAddress==null){
			loadMacAddress();
		}
		return macAddress;
	}
	
	public static void loadMacAddress(){
		// Every load also writes whatever the lookup returned to preferences.
		macAddress=DeviceConfig.getMac(SupperApplication.getInstance());
		AppPreferences.setDeviceMacAddress(macAddress);
	}


	
	/**
	 * 获取当前的应用类型
	 * @return
	 */
	public static int getAppType(){
		
		// A cached value of 0 or more is returned directly.
		if(appTypeCache.get()>=0){
			return appTypeCache.get();
		}
		
		Context c=SupperApplication.getInstance();
		
		// Without an application instance the answer is 0 and nothing is cached, so a later call
		// resolves again.
		if(c==null){
			return 0;
		}
		
		AppTypeProvider provider = SupperApplication.getRuntimeConfig();
		// A runtime provider, when present, answers every call, and its value is not stored in
		// appTypeCache.
		if(provider!=null){
			return provider.getAppType(c);
		}
		
		String app_type = c.getResources().getString(R.string.app_type);
		int ret=0;
		// An unparsable string resource gives 0, and that 0 is cached like a real value.
		try{
			ret= Integer.parseInt(app_type);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		appTypeCache.set(ret);
		
		return ret;
	}
	
	/**
	 * 获取设备使用的语言
	 * @return
	 */
	public static String getLanguage(){
		// Computed from the default locale; a null or empty result is recomputed on the next call.
		if(StringUtil.isEmpty(language)){
			Locale defaultLocale = Locale.getDefault();
			if(defaultLocale!=null){
				language=defaultLocale.getLanguage();
			}
		}
		
		return language;
	}
	
	/**
	 * 获取平台名字
	 * @return
	 */
	public static String getPlatformName(){
		if(StringUtil.isEmpty(platformName)){
			boolean tablet=false;
			// A detection failure counts as a phone, and the name is cached either way; since both
			// names are non-empty, it is not computed again.
			try{
				tablet=DensityUtil.isTablet(SupperApplication.getInstance());	
			}catch (Exception e) {
				e.printStackTrace();
			}
			platformName=tablet?"AndroidPad":"Android";
		}
		
		return platformName;
	}
	
	
	
	
}
