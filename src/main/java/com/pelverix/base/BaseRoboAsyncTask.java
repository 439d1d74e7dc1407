/*
 * Runs a subclass's background work with an optional one-at-a-time guard per class, an optional
 * network check and a bounded retry loop. It then turns any failure into logs, analytics events,
 * toasts or dialogs. The superclass gets the application context, while the caller's own context
 * is kept weakly, so dialogs can appear only while that caller is still reachable. An optional
 * ResultCallback is told of start, success, exception and finally after each matching superclass
 * hook. Account-manager helpers store, update, remove and read the signed-in user's account for
 * subclasses.
 */
package com.pelverix.base;

import commonutil.ErrorUtils;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.dialog.NetworkErrorDialog;
import app.dialog.ShieldBackDialog;
import app.exception.DownloadException;
import app.exception.KeyedException;
import app.exception.ParseException;
import app.exception.UploadException;
import app.exception.ValidationException;
import network.DataConvertException;
import network.HttpErrorException;
import network.RequestException;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.core.sdk.core.Logger;
import com.pelverix.account.AccountHelper;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.db.UserDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.SyncBookIdsTask;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

import roboguice.util.RoboAsyncTask;

import dialog.DialogUtils;

public abstract class BaseRoboAsyncTask<ResultT> extends RoboAsyncTask<ResultT> {

	/**
	 * Durations in milliseconds; the long constant HOUER_1 makes DAY_1 = 24 * 3,600,000 =
	 * 86,400,000 with long arithmetic.
	 */
	public final static long MINUTES_1= 60*1000;
	public final static long MINUTES_30=30*60*1000;
	public final static long HOUER_1=60*60*1000;
	public final static long HOURS_4=4*60*60*1000;
	public final static long DAY_1=24*HOUER_1;

	private static final String TAG=BaseRoboAsyncTask.class.getSimpleName();

	


	/**
	 * Simple name of the runtime subclass, used for per-task logging; TAG always names this base
	 * class.
	 */
	protected final String	tag			= getClass().getSimpleName();

	/**
	 * Volatile so a book set from the calling thread is visible to the worker thread that runs
	 * run().
	 */
	private volatile Book m_book;


	/**
	 * Each constructor hands only the application context to the superclass, so the superclass
	 * never holds the caller, and keeps the caller's context in a weak reference.
	 */
	public BaseRoboAsyncTask(Context context) {
		super(context.getApplicationContext());
		initWfContext(context);
	}

	public BaseRoboAsyncTask(Context context, Executor executor) {
		super(context.getApplicationContext(),executor);
		initWfContext(context);
	}

	public BaseRoboAsyncTask(Context context, Handler handler) {
		super(context.getApplicationContext(),handler);
		initWfContext(context);
	}

	public BaseRoboAsyncTask(Context context, Handler handler, Executor executor) {
		super(context.getApplicationContext(),handler,executor);
		initWfContext(context);
	}
	
	private WeakReference<Context> wfCtx ;
	
	private void initWfContext(Context context){
		wfCtx= new WeakReference<Context>(context);
	}
	
	/**
	 * Returns the caller's context while it is still reachable, otherwise the application context
	 * held by the superclass.
	 */
	@Override
	public Context getContext(){
		if(wfCtx!=null){
			Context context = wfCtx.get();
			if(context!=null){
				return context;
			}
		}
		return super.getContext();
	}
	
	public Book getMBook() {
		return m_book;
	}
	
	/**
	 * Null when no book has been set.
	 */
	protected String getBook_id(){
		if(m_book!=null){
			return m_book.getBookID();
		}
		return null;
	}
	
	/**
	 * Returns this so calls can be chained on a new task.
	 */
	public BaseRoboAsyncTask<ResultT> setMBook(Book mBook) {
		this.m_book = mBook;
		return this;
	}

	public final Context getAppContext() {
		return SupperApplication.getInstance();
	}
	
	/**
	 * 是否无需重试
	 */
	public static boolean isDontNeedRetryException(Exception e){
		// True for validation, operation-canceled, account and parse exceptions: call() rethrows
		// these at once and they end the retry loop. Any other exception, such as a socket
		// timeout, may be retried.
		boolean bol=false;
		bol=e instanceof ValidationException||e instanceof OperationCanceledException||e instanceof AccountsException;
		bol=e instanceof ParseException||bol;
		return bol;
	}
	/**
	 * Lock for every read and write of runningMap; the HashMap is not synchronized itself, and
	 * volatile only covers the field's reference.
	 */
	private final static Object OBJECT = new Object();

	/**
	 * Keys are the fully qualified class names of single tasks now running; the values are just
	 * empty strings.
	 */
	private static volatile Map<String, String> runningMap = new HashMap<String, String>();

	/**
	 * Check and insert happen under one lock, so only the first of two concurrent callers with the
	 * same name gets true.
	 */
	private static boolean addToRunningMap(String clsName) {
		synchronized (OBJECT) {
			if (!runningMap.containsKey(clsName)) {
				runningMap.put(clsName, "");
				return true;
			}
			return false;
		}
	}

	private static void removeFromRunningMap(String clsName) {
		synchronized (OBJECT) {
			runningMap.remove(clsName);
		}
	}

	/**
	 * A single task whose class name is already registered returns null without running. The name
	 * is released in the finally block right after the first attempt, so retries run outside that
	 * guard.
	 */
	@Override
	public final ResultT call() throws Exception {
		Exception callException = null;
		ResultT returnObj = null;
		if(isSingleTask()){
			if (addToRunningMap(getClass().getName()) == false) {
				return null;
			}
		}
		// When a subclass opts in and no network is available, the task returns null and run() is
		// never called.
		if (this.needCheckNetWork()) {
			if (NetworkUtil.isAvailable(getContext()) == false) {
				return null;
			}
		}
		//首次尝试
		try {
			callException = null;
			returnObj = run();
		} catch (Exception e) {
			callException = e;
		}finally{
			if(isSingleTask()){
				removeFromRunningMap(getClass().getName());	
			}
		}

		if (callException == null) {
			return returnObj;
		}
		
		//出错,判断是否需要重试
		if(isDontNeedRetryException(callException)){
			// Errors that are not worth retrying are rethrown unchanged, skipping all retries.
			throw callException;
		}
		
		Exception lastException=callException;
		
		// Negative counts clamp to 0. With getRetryCount() = 2, run() executes at most 3 times:
		// the first attempt, then i = 1 and i = 2. The loop stops early on success or on an error
		// that is not worth retrying.
		int retryCount=Math.max(0, getRetryCount());
		
		for(int i=1;i<=retryCount;i++){
			try {
				returnObj = run();
				// Cleared only after run() returns, so a successful retry discards the earlier
				// error.
				lastException=null;
			} catch (Exception e) {
				lastException=e;
			}
			if(lastException==null){
				break;
			}
			if(isDontNeedRetryException(lastException)){
				break;
			}
		}
		
		// The last caught exception is thrown. Example: the first try throws
		// SocketTimeoutException and retry 1 throws ParseException, so the loop breaks and
		// ParseException is thrown.
		if(lastException!=null){
			throw lastException;
		}
		
		return returnObj;
	}
	

	AlertDialog networkDialog = null;

	/**
	 * Any open dialog is dismissed first, so this task shows at most one. context is the
	 * superclass field, i.e. the application context passed to the constructor, not getContext().
	 */
	protected AlertDialog showNetWorkDialog(String title, String msg) {
		if (networkDialog != null) {
			closeNetWorkDialog();
		}
		networkDialog = NetworkErrorDialog.create(context, title, msg);
		if (networkDialog != null) {
			networkDialog.show();
		}
		return networkDialog;
	}

	/**
	 * Does nothing when no dialog is open; clearing the field lets the next call create a fresh
	 * dialog.
	 */
	protected void closeNetWorkDialog() {
		if (networkDialog == null) {
			return;
		}
		networkDialog.dismiss();
		networkDialog = null;
	}

	/** 处理服务器故障的异常 */
	public static void handServerException(Exception e) {
		// Only KeyedException is reported: an analytics event named by its key, with the detail
		// under "err_msg" and a value of 1. A new map is used when the exception has no extras.
		if (e instanceof KeyedException) {
			KeyedException keyed = (KeyedException) e;
			Map<String, String> extras = keyed.getExtras();
			if (extras == null) {
				extras = new HashMap<String, String>();
			}
			extras.put("err_msg", keyed.getDetail());
			MobclickAgent.onEventValue(SupperApplication.getInstance(),keyed.getKey(), extras, 1);
		}
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// When error display is on, the full stack trace is logged and shown in a dialog, and
		// nothing else happens; the callback is not notified.
		if (AppConfig2.isShowErrMsg()) {
			String errMsg = ErrorUtils.getStackTrace(e);
			Logger.e(TAG, "onException(),clsName=" + getClass().getName() + ",msg=" + errMsg);
			showErrorDialog("clsName=" + getClass().getName() + ",msg=" + errMsg);
		}else{
			// A message containing "permission denied" in any letter case ends handling here,
			// before analytics and before the callback's onTaskException.
			String message = StringUtil.toLowerCase(e.getMessage());
			if(StringUtil.isNotEmpty(message)){
				if(message.contains("permission denied")){
					return;
				}
			}
			boolean sysNetAvailable = NetworkUtil.isAvailable(SupperApplication.getInstance());
			KeyedException keyed = null;
			if (e instanceof KeyedException) {
				keyed = (KeyedException) e;
				Map<String, String> extras = keyed.getExtras();
				if (extras == null) {
					extras = new HashMap<String, String>();
				}
				// Keyed failures are reported to analytics only while the system reports a network
				// connection.
				if(sysNetAvailable){
					extras.put("err_msg", keyed.getDetail());
					MobclickAgent.onEventValue(SupperApplication.getInstance(),keyed.getKey(),extras, 1);
				}
			}
			if(taskResultTempHandler!=null){
				taskResultTempHandler.onTaskException(e);
			}
			// Validation and upload failures stop here after the callback, with no toast or
			// dialog.
			if ((e instanceof ValidationException||e instanceof UploadException)) {
				
			} else {
				// Data conversion failures are only logged.
				if(e instanceof DataConvertException){
					DataConvertException dce=(DataConvertException)e;
					Logger.e(tag, "数据转换失败,requestUrl="+dce.getSourceText());
					return;
				}
				
				Logger.e(tag, "ExceptionInfo:", e);
				
				// When the screen is not open, only logging and the callback happen; no toast or
				// dialog is shown.
				if (isOpened() == false) {
					return;
				}

				if((e instanceof DownloadException)){
					showNetWorkDialog("提示", "网络已断开,请设置网络");
				}else if(e instanceof HttpErrorException){
					HttpErrorException httpError=(HttpErrorException)e;
					showErrorDialog("url:"+httpError.getMessage()+"\nrespCode:"+httpError.getResponseCode());
				}
				else {
					// Unwraps the real cause before choosing a toast. Example: a keyed exception
					// with key "k1" and a cause is replaced by the cause, and err_prefix becomes
					// "-k1", so a generic cause shows the E003-k1 toast. A RequestException is
					// replaced by its inner error.
					String err_prefix="";
					if(keyed!=null&&keyed.getException()!=null){
						e=keyed.getException();
						err_prefix="-"+keyed.getKey();
					}else if(e instanceof RequestException){
						RequestException requestException=(RequestException)e;
						err_prefix=requestException.getUrl();
						e=requestException.getErr();
					}
					Logger.e(TAG, "err_msg=" + e.getMessage());
					if (e instanceof ConnectTimeoutException) {
						ToastUtil.show(SupperApplication.getInstance(),"连接超时,请稍后再试");
					} else if (e instanceof SocketTimeoutException) {
						ToastUtil.show(SupperApplication.getInstance(),"处理超时,请稍后再试");
					} else if (e instanceof UnknownHostException) {
						// An unknown host only means server trouble when the system reports a
						// network; otherwise the toast says the network failed.
						if (!sysNetAvailable) {
							ToastUtil.show(SupperApplication.getInstance(),"网络异常");
						} else {
							ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E001]");
						}
					} else if (e instanceof SSLException) {
						ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E002]");
					} else if (keyed != null) {
						String detail = keyed.getDetail();
						Exception cause = keyed.getException();
						if (cause != null) {
							if (AppConfig2.isShowErrMsg()) {
								String errMsg = ErrorUtils.getStackTrace(e);
								showErrorDialog(errMsg);
							}
							else {
								if (sysNetAvailable) {
									ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E003"+err_prefix+"]");
								} else {
									ToastUtil.show(SupperApplication.getInstance(),"网络已断开,请设置网络");
								}
							}
						} else if (StringUtil.isNotEmpty(detail)) {
							if ("data convert exception".equals(detail)) {
								ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E004"+err_prefix+"]");
							} else if ("data empty".equals(detail)) {
								ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E005"+err_prefix+"]");
							} else if ("respStr is empty".equals(detail)) {
								ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E006"+err_prefix+"]");
							} else if ("status invalid".equals(detail)) {
								ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E007"+err_prefix+"]");
							} else {
								ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E008"+err_prefix+"]");
							}
						}
					}else{
						// Other exceptions whose stack trace mentions "ssl=" or "system call" get
						// the E009 toast; the rest get a dialog. If getStackTrace returns null,
						// nothing is shown.
						String stackTrace = ErrorUtils.getStackTrace(e);
						if(stackTrace!=null){
							if(stackTrace.contains("ssl=")||stackTrace.contains("system call")){
								ToastUtil.show(SupperApplication.getInstance(),"服务器繁忙,请稍后再试[E009]");
							}else{
								if (AppConfig2.isShowErrMsg()) {
									String errMsg = ErrorUtils.getStackTrace(e);
									showErrorDialog(errMsg);
								}
								else{
									showErrorDialog(getErrorMessage(e));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fixed texts for timeouts, unknown hosts and validation; SSLException gives null; every other
	 * exception falls back to getErrorMsgStr.
	 */
	public static String getErrorMessage(Exception e) {
		if(e instanceof ConnectTimeoutException){
			return "网络超时";
		}
		if(e instanceof SocketTimeoutException){
			return "服务器处理超时";
		}
		
		if(e instanceof UnknownHostException){
			return "网络不稳定,请重试[103]";
		}
		
		if(e instanceof SSLException){
			return null;
		}
		
		if (e instanceof ValidationException) {
			return "用户未登录";
		}
		
		return getErrorMsgStr(e);
	}
	
	public static String getErrorMsgStr(Exception e){
		// Example: an exception with a null or blank message yields its full stack trace text
		// instead.
		String msg=e.getMessage();
		if (msg != null && msg.trim().length() != 0) {
			return msg;
		}
		msg = ErrorUtils.getStackTrace(e);
		return msg;
	}

	protected void showErrorDialog(String errMsg) {
		
		// Only an Activity can host the dialog. If the caller's context was not an Activity or has
		// been collected, the method returns after optional logging.
		Activity act = null;
		if (getContext() instanceof Activity) {
			act = (Activity) getContext();
		} else {
			if(AppConfig2.isShowErrMsg()){
				Logger.e(TAG,"class "+getContext().getClass().getSimpleName()+" is not instanceof Activity,errMsg="+errMsg);
			}
		}
		if (act == null) {
			return;
		}Logger.e(TAG,"class "+act.getClass().getSimpleName()+" errMsg="+errMsg);
		final AlertDialog dialog = ShieldBackDialog.create(act);
		dialog.setTitle("提示");
		String extitle = getExceptionTitle();
		// A non-empty title is joined with "#": title "Sync" and message "x" give "Sync#x".
		if(!StringUtil.isEmpty(extitle)){
			extitle+="#";
		}
		dialog.setMessage(extitle + errMsg);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The subclass's close listener, if any, is passed to DialogUtils as the dismiss listener.
		dialog.setOnDismissListener(new DialogUtils(getContext(),
				getOnDialogCloseListener(), null));
		dialog.show();
	}

	public String toLowerCase(String v) {
		// Null or blank input gives ""; otherwise the trimmed text is lowercased with the default
		// locale.
		if (v == null || v.trim().length() == 0) {
			return "";
		}
		return v.trim().toLowerCase();
	}

	/**
	 * Override to return true so call() skips run() and returns null while no network is
	 * available.
	 */
	protected boolean needCheckNetWork() {
		return false;
	}

	/**
	 * A non-empty value prefixes every error dialog message.
	 */
	protected String getExceptionTitle() {
		return "";
	}

	protected DialogUtils.DialogCloseListener getOnDialogCloseListener() {
		return null;
	}

	/**
	 * The task's work; it may run up to 1 + getRetryCount() times in one call, so it must bear
	 * being repeated.
	 */
	protected abstract ResultT run() throws Exception;

	/***
	 * 获取重试次数
	 */
	protected int getRetryCount() {
		// 0 means a single attempt.
		return 0;
	}

	/**
	 * 界面是否显示
	 */
	protected boolean isOpened() {
		// Returning false makes onException stop after logging and the callback, with no toast or
		// dialog.
		return true;
	}

	/***
	 * 是否为单一task
	 */
	public boolean isSingleTask() {
		// Returning true means a second concurrent instance of the same class returns null instead
		// of running.
		return false;
	}

	/**
	 * Extra parameters carried for subclasses; the base class only stores them.
	 */
	private Bundle mExtraParam = null;

	public Bundle getExtraParam() {
		return mExtraParam;
	}

	public void setExtraParam(Bundle mExtraParam) {
		this.mExtraParam = mExtraParam;
	}
	
	//<editor-fold defaultstate="collapsed" desc="任务状态回掉（已隐藏）">
	
	private ResultCallback<ResultT> taskResultTempHandler=null;
	
	/**
	 * Returns this for chaining. The callback is also told of exceptions, but only on the
	 * non-debug path of onException and after the permission-denied filter.
	 */
	public BaseRoboAsyncTask<ResultT> setTaskResultTempHandler(ResultCallback taskResultTempHandler) {
		this.taskResultTempHandler = taskResultTempHandler;
		return this;
	}

	@Override
	protected void onPreExecute() throws Exception {
		// Each lifecycle hook runs the superclass logic before notifying the callback.
		super.onPreExecute();
		if (this.taskResultTempHandler != null) {
			this.taskResultTempHandler.onTaskStart();
		}
	}

	@Override
	protected void onSuccess(ResultT t) throws Exception {
		super.onSuccess(t);
		if (this.taskResultTempHandler != null) {
			this.taskResultTempHandler.onTaskSuccess(t);
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		if (this.taskResultTempHandler != null) {
			this.taskResultTempHandler.onTaskFinally();
		}
	}

	//</editor-fold>
	
	protected boolean removeOldAccount(AccountManager am, Account account, UserDao userService) {
		// Returns true when the account or the manager is null, since nothing is tried. API 22 and
		// later remove the account directly; older versions block up to 20 seconds on the removal
		// result. Any exception gives false, and stored book ids are cleared in every case.
		boolean removed = true;
		String oldAID = "";
		if (account != null && am != null) {
			try {
				removed = true;
				oldAID = account.name;
				if (Build.VERSION.SDK_INT >= 22) {
					removed = am.removeAccountExplicitly(account);
				} else {
					removed = am.removeAccount(account, null, null).getResult(20, TimeUnit.SECONDS);
				}
			} catch (Exception e1) {
				removed = false;
				e1.printStackTrace();
			}
		}
		SyncBookIdsTask.clearBookIds();
		Logger.i(tag, "account[" + oldAID + "],removed=" + removed);
		return removed;
	}

	/**
	 * Returns false for a null user.
	 */
	protected boolean createOrUpdateAccount(final UserInfo2 user, String lgaxy_pwd, AccountManager am, UserDao userService) {
		if (user == null) {
			return false;
		}

		String uid = user.getUserID();

		try {
			// A user without a platform takes it from the locally stored copy; any lookup error is
			// only printed.
			if(StringUtil.isEmpty(user.getPlatform())){
				UserInfo2 localUser = userService.getUser(uid);
				if(localUser!=null){
					String localPlatform = localUser.getPlatform();
					if(StringUtil.isNotEmpty(localPlatform)){
						user.setPlatform(localPlatform);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			userService.saveOrUpdateUserNew(user);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without an account manager, only the local save is done and true is returned.
		if (am == null) {
			return true;
		}

		String pwd = user.getLgaxy();

		Account[] accounts = null;

		try {
			accounts = AccountHelper.getAccounts(am);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		boolean isSameAccount = false;

		if (accounts != null) {
			// Names are compared trimmed and lowercased: a matching account gets the new password
			// and user data, and each other account is removed.
			for (Account a : accounts) {
				try {
					if (StringUtil.toLowerCase(a.name).trim().equals(StringUtil.toLowerCase(user.getUserID()).trim())) {
						isSameAccount = true;
						am.setPassword(a, pwd);
						am.setUserData(a, "uid", uid);
						am.setUserData(a, "pwd", pwd);
						am.setUserData(a, "login_name", lgaxy_pwd);
					} else {
						removeOldAccount(am, a, userService);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		boolean isAddNewAcc = false;
		Logger.i(tag, "isSameAccount=" + isSameAccount + ",user.isTempUser=" + user.isTempUser() + ",userID=" + uid);
		// The result is what addAccountExplicitly returns, so it is false when the account already
		// exists. Example: an existing "ABC" and user id "abc" are updated in place, but the
		// method returns false. Temporary users are never added and also give false.
		if (!user.isTempUser()) {
			try {
				Account account = new Account(uid, LoginActivityNew.getAccountType());
				Bundle bundle = new Bundle();
				bundle.putString("uid", uid);
				bundle.putString("pwd", pwd);
				bundle.putString("login_name", lgaxy_pwd);
				isAddNewAcc = am.addAccountExplicitly(account, pwd, bundle);
				Logger.i(tag, "account[" + account.name + "],added=" + isAddNewAcc + ",isSameAccount=" + isSameAccount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			isAddNewAcc=false;
		}

		return isAddNewAcc;

	}
	
	protected String getPasswordFromAccount(Account account, AccountManager am) {
		String pwd = null;
		// Falls back to the "pwd" user data when the stored password is empty; any exception is
		// ignored and the final check turns an empty result into "".
		try {
			pwd = am.getPassword(account);
			if (StringUtil.isEmpty(pwd)) {
				String elder_pwd = am.getUserData(account, "pwd");
				if (elder_pwd != null && elder_pwd.trim().length() > 0) {
					pwd = elder_pwd;
				}
			}
		} catch (Exception e) {
		}
		if (StringUtil.isEmpty(pwd)) {
			pwd = "";
		}
		return pwd;
	}

	
	/**
	 * Returns the first account from AccountHelper, or null when there is none or the lookup
	 * throws.
	 */
	protected Account getLoginedAccount(AccountManager am) {
		Account account = null;
		Account[] aoldccount = null;
		try {
			aoldccount = AccountHelper.getAccounts(am);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (aoldccount != null && aoldccount.length > 0) {
			account = aoldccount[0];
		}
		return account;
	}
	
	

}
