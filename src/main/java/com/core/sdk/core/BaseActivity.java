/*
 * Abstract base Activity that builds each screen's root view, sends messages and events through
 * the BaseApplication, shows loading and network-error dialogs, and adds swipe-back-to-finish.
 * onCreate sets the order: full-screen flags before super.onCreate, then the root view and
 * content, then the swipe helper, then registration with the application, which onDestroy undoes.
 * The running and isSelfDestoryed flags, set by the lifecycle callbacks, decide whether dialogs
 * may be shown or closed. Slide animations wrap startActivityForResult and finish, and an event
 * with what -1988 finishes the page and then kills the process.
 */
package com.core.sdk.core;

import commonutil.DensityUtil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.LoadingDialog;
import app.dialog.NetworkErrorDialog;

import com.core.sdk.R;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.Utils;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityBase;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

import roboguice.activity.RoboFragmentActivity;

import network.NetworkStateEvent;

public abstract class BaseActivity extends RoboFragmentActivity implements
		ActionBarConfig.OnActionBarClickListener, MessageSender, EventExecutor, ViewSizeListener,SwipeBackActivityBase {
	// --------MessageListener模块
	protected String tag = this.getClass().getSimpleName();
	/**
	 * This is set in onCreate after the root view is built. Every messaging and event method
	 * dereferences it, so those methods must not be called earlier, including from
	 * onActionBarCreate.
	 */
	private volatile BaseApplication app = null;
	// 事件源,标记当前是那个activity
	private final EventScope from = new EventScope(this.getClass()
			.getName());
	public final String DATA_SERIALIZABLE = "DATA_SERIALIZABLE";
	/**
	 * Injected by RoboGuice and used only by onNetworkStateChanged to look up the top running
	 * task.
	 */
	@Inject
	ActivityManager activityManager;

	/**
	 * This stays null if building the helper throws. init_suc records whether it is usable, and
	 * every helper call checks that flag.
	 */
	private SwipeBackActivityHelper mHelper;

	/**
	 * By default incoming messages are ignored, and subclasses override this to handle them.
	 */
	@Override
	public void executeMessage(Message m) {
	}

	// --------
	/**
	 * 获得当前Activity的Width
	 */
	protected int activityWidth = 0;
	/**
	 * 获得当前Activity的Height
	 */
	protected int activityHeight = 0;
	/**
	 * This is true from onCreate or onResume until onPause. showProgressDialog and
	 * showNetWorkDialog return null while it is false.
	 */
	private volatile boolean running = false;

	private volatile boolean isSelfDestoryed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so full-screen mode is
		// applied ahead of super.onCreate and setContentView.
		if(validFullScreen()){
			enableFullScreen();
		}
		super.onCreate(savedInstanceState);
		running = true;
		isSelfDestoryed = false;
		initGlobalView();
		setContentView(mGlobalView);
		
		// If the helper fails, init_suc stays false. getSwipeBackLayout then returns null,
		// onPostCreate skips the helper and findViewById never falls back to it, so the page works
		// without swipe-back.
		try{
			mHelper = new SwipeBackActivityHelper(this);
			mHelper.onActivityCreate();
			init_suc=true;
		}catch (Exception e){
			init_suc=false;
			e.printStackTrace();
		}

		// The cast needs the application class to extend BaseApplication. The registration made
		// here is removed in onDestroy.
		app = (BaseApplication) this.getApplication();
		app.registerTtListener(this);
		initGoBack();
		// The size is only known after the first layout pass, so activityWidth and activityHeight
		// read 0 until onViewSizeConfirmed runs.
		calcViewSize(mGlobalView, this);
		if(actionBarView!=null){
			// This replaces the 0 height read during inflation with the laid-out height of the
			// action bar.
			calcViewSize(actionBarView, new ViewSizeListener() {
				
				@Override
				public void onViewSizeConfirmed(View v, int width, int height) {
					actionBarHeight=height;
				}
			});
		}
		SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
		if (mSwipeBackLayout != null) {
			mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);// 设置只能左侧滑动打开Activity退出
		}
	}
	// 将Activity的mCalled标记为true,避免super.onResume()异常后系统再抛出异常
	private void callUpActivity() {
        try { 
            // The framework's private mCalled flag is set to true by reflection. If the field
            // cannot be reached, the exception is only printed.
            Field f = Activity.class.getDeclaredField("mCalled"); 
            f.setAccessible(true); 
            f.setBoolean(this, true); 
        } catch (Exception e) { 
            e.printStackTrace();
        } 
    }

	@Override
	protected void onResume() {
		// An exception from super.onResume is printed, not rethrown, and running is still set to
		// true afterwards.
		try {
			super.onResume();
		}catch (Exception e){
			e.printStackTrace();
			callUpActivity();
		}
		running = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
	}

	protected final boolean isRunning() {
		return running;
	}

	public final boolean isSelfDestoryed() {
		return isSelfDestoryed;
	}

	// 获取内容视图
	protected abstract int getContentView();

	protected ViewGroup mGlobalView = null;

	protected final ViewGroup getGlobalView() {
		return mGlobalView;
	}

	/**
	 * The listener removes itself on its first callback, so each call reports the view's size
	 * exactly once.
	 */
	protected final void calcViewSize(final View v,
			final ViewSizeListener listener) {
		v.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						v.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						listener.onViewSizeConfirmed(v, v.getWidth(),v.getHeight());
					}
				});
	}

	@Override
	public void onViewSizeConfirmed(View v, int width, int height) {
		// This reads v's own size. The result equals the width and height arguments, since
		// calcViewSize passes v.getWidth() and v.getHeight().
		this.activityWidth = v.getWidth();
		this.activityHeight = v.getHeight();
	}

	/**
	 * 用于初始化返回按钮
	 */
	private void initGoBack() {
		// By default this is non-null only when onActionBarCreate returned a bar; then the bar's
		// left layout triggers onGoBack.
		View backView = getGoBackView();
		if (backView != null) {
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGoBack();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy. isSelfDestoryed is set afterwards, so
		// any later closeProgressDialog returns at once.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
		isSelfDestoryed = true;
		app.unRegisterTtListener(this);
	}

	/**
	 * 发送一个事件，不用关注事件源，程序会自动获取事件源
	 */
	@Override
	public final void sendEvent(AppEvent event) {
		// The source is filled in only when it is missing. An event that already names another
		// page as its source is sent unchanged.
		if (event.getFrom() == null) {
			event.setFrom(getLocation());
		}

		app.sendEvent(event);
	}

	/**
	 * 向handle阻塞消息队列,添加Message;使用常规方式获取Message即可
	 * 
	 */
	public final void sendMessage(Message msg) {
		// Each message is wrapped with this page's scope, which is what lets removeMessage delete
		// only this page's messages with a given what.
		app.sendMessage(new DoWhatMessage(from, msg));
	}
	/**
	 * 向handle阻塞消息队列,添加Message;仅接收what参数,提供最简便的消息处理方式
	 * 
	 */
	public final void sendEmptyMessage(int what){
		// Message.obtain reuses a pooled Message instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = what;
		app.sendMessage(new DoWhatMessage(from, msg));
	}
	/**
	 * 延迟向handle阻塞消息队列,添加Message;使用常规方式获取Message即可
	 * 
	 */
	public final void sendMessageDelayed(Message msg, long delay) {
		app.sendMessageDelayed(new DoWhatMessage(from, msg), delay);
	}
	/**
	 * 延迟向handle阻塞消息队列,添加Message;仅接收what参数,提供最简便的消息处理方式
	 * 
	 */
	public final void sendEmptyMessageDelayed(int what, long delay){
		Message msg = Message.obtain();
		msg.what = what;
		app.sendMessageDelayed(new DoWhatMessage(from, msg), delay);
	}
	/**
	 * 从队列中删除本页面发出的msgid为指定what的消息
	 * 
	 * */
	public final void removeMessage(int what) {
		app.removeMessage(from, what);
	}

	/**
	 * 检查当前是否在主线程
	 */
	protected final void checkRunOnUI() {
		app.checkRunOnUI();
	}

	/**
	 * 获取当前Activity的事件源
	 */
	protected final EventScope getLocation() {
		// This builds a new scope from the class name on each call, so two instances of the same
		// Activity class share one source name.
		return new EventScope(this.getClass().getName());
	}

	/**
	 * 根据类获取事件源,不用获取Activity实例
	 */
	public static final EventScope findLocation(Class<?> clazz) {
		// Static, so a page's source can be named from its class without needing an instance.
		return new EventScope(clazz.getName());
	}
	public final void postRunOnUi(UITask task){
		app.postRunOnUi(task);
	}

	@Override
	public void executeEvent(AppEvent event) {
		if (event instanceof NetworkStateEvent) {
			// The event is carried in a Bundle under "obj" and read back inside the task, which
			// calls onNetworkStateChanged.
			Bundle bundle = new Bundle();
			bundle.putSerializable("obj", event);
			postRunOnUi(new UITask(this, bundle){
				@Override
				public void run() {
					NetworkStateEvent ev = (NetworkStateEvent) getExtra().getSerializable(
							"obj");
					onNetworkStateChanged(ev);
				}
			});
		}else if(event!=null&&event.getWhat()==-1988){
			postRunOnUi(new UITask(this){

				@Override
				public void run() {//当收到退出整个app的时候关闭该页面
					finish();
					exit();
				}
				
			});
		}
	}

	/**
	 * 网络状态改变时触发
	 * 
	 * @param event
	 */
	protected void onNetworkStateChanged(NetworkStateEvent event) {
		// When the network is available the event's network type is logged. The unavailable branch
		// only looks up the top task's class name.
		if (event.isAvailable()) {
			Logger.d(tag, "当前网络可用,类型:" + event.getNetWorkType().name());
		} else {// 网络不可用

			List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
			if (list != null && list.size() != 0) {
				ActivityManager.RunningTaskInfo info = list.get(0);
				String topActivityName = info.topActivity.getClassName();
				if (getClass().getName().equals(topActivityName)) {
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected <V extends View> V find(int id) {
		return (V) findViewById(id);
	}

	// -----------ActionBar-----------------//

	/**
	 * 获得BaseApplication
	 */
	public BaseApplication getBaseApplication() {
		return app;
	}
	ActionBarConfig mActionBar = null;// ActionBar对象

	/**
	 * This starts as 0 and gets its real value from the calcViewSize callback registered in
	 * onCreate.
	 */
	private int actionBarHeight=0;
	
	View actionBarView=null;//慎用,在生命周期中不可能早于onActionBarCreate
	/**
	 * 如果需要自定义ActionBar，请在这里进行实例化 注：如果返回null，则不添加ActionBar
	 * 
	 */
	protected ActionBarConfig onActionBarCreate() {
		return null;
	}

	/**
	 * 获得返回按钮View；如果需要自定义该布局，只需要为此view设置，OnClickListener即可
	 */
	protected View getGoBackView() {
		// This returns null when there is no action bar, so initGoBack then attaches no back click
		// handler.
		ActionBarConfig barMenu = getActionBarMenu();
		if (barMenu != null) {
			return barMenu.getLeftLayout();
		} else {
			return null;
		}
	}

	/**
	 * 返回按钮
	 */
	protected void onGoBack() {
		finish();
	}

	/**
	 * ActionBar返回点击时的处理函数
	 * 
	 * @param button
	 */
	@Override
	public void onActionBarClick(View button) {

	}

	/**
	 * 是否启用全屏设置
	 * 
	 * @return true：启用,默认实现是：不启用，建议子类重写该方法
	 */
	protected boolean validFullScreen() {
		return false;
	}

	private void enableFullScreen() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	protected void initGlobalView() {
		// Inflating with a null parent drops the root layout parameters of the content layout.
		// They are supplied again only in the action-bar case below.
		LayoutInflater lay = LayoutInflater.from(getActivity());
		ViewGroup contentView = (ViewGroup) lay.inflate(getContentView(), null);

		mActionBar = onActionBarCreate();
		if (mActionBar != null) {// 用户自定义了ActionBar
			// 添加线性布局
			LinearLayout linear = getLinearLayout();
			actionBarView = inflateActionBarView();
			// The view is not measured yet, so this reads 0; onCreate corrects the height once
			// layout is done.
			actionBarHeight=actionBarView.getHeight();
			// The bar view is bound with this activity as its click listener, so clicks reach
			// onActionBarClick.
			mActionBar.setViewAndListener(actionBarView, this);
			linear.addView(actionBarView);
			linear.addView(contentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mGlobalView = linear;
		} else {
			mGlobalView = contentView;
		}
	}

	private LinearLayout getLinearLayout() {
		LinearLayout liner = new LinearLayout(getActivity());
		liner.setOrientation(LinearLayout.VERTICAL);
		liner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return liner;
	}

	/**
	 * 设置ActionBar布局，返回值为ActionBar的View对象 Q:如何自定义ActionBar布局？A:在返回前，改变布局即可
	 * 
	 */
	protected View inflateActionBarView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View mActionBarView = null;
		mActionBarView = inflater.inflate(R.layout.layout_actionbar, null);
		return mActionBarView;
	}

	/**
	 * 默认的ActionBar实现，子类可以改变ActionBar
	 * 
	 * @return
	 */
	protected final ActionBarConfig getActionBarMenu() {
		return mActionBar;
	}

	// -----------ProgressBar模块-----------------//
	protected View getProgressBarView() {// 子类可以继承改变全局布局
		LayoutInflater lay = LayoutInflater.from(this);
		return lay.inflate(R.layout.layout_progress_dialog, null);
	}
	
	/**
	 * @param night  是否采用了夜间模式
	 * @return
	 */
	protected View getProgressBarView(boolean night) {// 子类可以继承改变全局布局
		// The night layout is used when night is true, otherwise the same layout as the
		// no-argument overload.
		return night?LayoutInflater.from(this).inflate(
				R.layout.layout_progress_dialog_night, null):
				LayoutInflater.from(this).inflate(
				R.layout.layout_progress_dialog, null);
		
	}

	protected AlertDialog progressDialog = null;

	/**
	 * 设置是否开启全屏加载
	 * 
	 */
	protected boolean isFullProDialog() {
		return false;
	}

	/**
	 * 显示等待框
	 * 
	 * @param msg
	 *            等待框消息
	 */
	protected AlertDialog showProgressDialog(String msg) {
		// Any tracked dialog is closed before the checks. For example, a call after onPause
		// dismisses the old dialog and returns null without showing a new one.
		if (progressDialog != null) {
			closeProgressDialog();
		}
		if (isRunning() == false) {
			return null;
		}
		if (isSelfDestoryed() == true) {
			return null;
		}
		progressDialog = LoadingDialog.create(this, msg);
		// Its content is replaced only after show(), because the size and content setup below act
		// on the window of the dialog that is already shown.
		progressDialog.show();
		// 设置显示的View
		View proView = getProgressBarView();
		if (isFullProDialog()) {// 全屏模式
			WindowManager.LayoutParams attr = progressDialog
					.getWindow().getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			// In full-screen mode the window takes the whole display size from the display
			// metrics.
			DensityUtil.getDisplay(this).getMetrics(dm);
			attr.width = dm.widthPixels;
			attr.height = dm.heightPixels;
			progressDialog.getWindow().setAttributes(attr);
		} else {
			setAttrForDialog(progressDialog, this);
		}
		progressDialog.setContentView(proView);
		final TextView msgtv = (TextView) proView
				.findViewById(R.id.layout_progress_bar_tv_loading);
		final ImageView view = (ImageView) proView
				.findViewById(R.id.layout_progress_bar_iv_loading);
		msgtv.setText(msg);
		// The image in the progress layout must use an AnimationDrawable, or this cast throws.
		AnimationDrawable anim = (AnimationDrawable) view.getDrawable();
		anim.start();
		return progressDialog;
	}
	
	/**
	 * 显示等待框
	 * 
	 * @param msg
	 *            等待框消息
	 */
	protected AlertDialog showProgressDialog(String msg,boolean night) {
		// This works the same as the one-argument version, except LoadingDialog is created with
		// the night flag and the message is set only on the inflated text view.
		if (progressDialog != null) {
			closeProgressDialog();
		}
		if (isRunning() == false) {
			return null;
		}
		if (isSelfDestoryed() == true) {
			return null;
		}
		progressDialog = LoadingDialog.create(this, night);
		progressDialog.show();
		// 设置显示的View
		View proView = getProgressBarView(night);
		if (isFullProDialog()) {// 全屏模式
			WindowManager.LayoutParams attr = progressDialog
					.getWindow().getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			DensityUtil.getDisplay(this).getMetrics(dm);
			attr.width = dm.widthPixels;
			attr.height = dm.heightPixels;
			progressDialog.getWindow().setAttributes(attr);
		} else {
			setAttrForDialog(progressDialog, this);
		}
		progressDialog.setContentView(proView);
		final TextView msgtv = (TextView) proView
				.findViewById(R.id.layout_progress_bar_tv_loading);
		final ImageView view = (ImageView) proView
				.findViewById(R.id.layout_progress_bar_iv_loading);
		msgtv.setText(msg);
		AnimationDrawable anim = (AnimationDrawable) view.getDrawable();
		anim.start();
		return progressDialog;
	}

	/**
	 * 显示等待框
	 * 
	 * @param msg
	 *            等待框消息
	 */
	public static AlertDialog showProgressDialog(Activity activity,
			String msg) {
		// This works for any Activity. isDestroyed exists only from API 17, so on older versions
		// only isFinishing is checked.
		if (activity == null)
			return null;
		if (activity.isFinishing()) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (activity.isDestroyed()) {// 如果Activity已经被销毁
				return null;
			}
		}
		// The dialog is not stored in any field and always uses the standard layout and small
		// size, so the caller must dismiss it.
		AlertDialog progressDialog = LoadingDialog
				.create(activity, msg);
		progressDialog.show();
		// 设置显示的View
		LayoutInflater lay = LayoutInflater.from(activity);
		View proView = lay.inflate(R.layout.layout_progress_dialog, null);
		progressDialog.setContentView(proView);
		setAttrForDialog(progressDialog, activity);

		final TextView msgtv = (TextView) proView
				.findViewById(R.id.layout_progress_bar_tv_loading);
		final ImageView view = (ImageView) proView
				.findViewById(R.id.layout_progress_bar_iv_loading);
		msgtv.setText(msg);
		AnimationDrawable anim = (AnimationDrawable) view.getDrawable();
		anim.start();
		return progressDialog;
	}

	/**
	 * 关闭等待框
	 */
	protected void closeProgressDialog() {
		// When the activity is destroyed, this returns early; onDestroy has already dismissed
		// and cleared progressDialog.
		if (this.isSelfDestoryed) {
			return;
		}
		// A destroyed activity returns early here without clearing progressDialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
			return;
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// The field is cleared even when the dialog was not showing, so the next show starts
		// fresh.
		progressDialog = null;
	}

	// -----------NetWorkDialog模块-----------------//
	AlertDialog networkDialog = null;

	/**
	 * Only running is checked here, not isSelfDestoryed. NetworkErrorDialog.create may return
	 * null, which is then returned.
	 */
	protected final AlertDialog showNetWorkDialog(String title, String msg) {
		if (networkDialog != null) {
			closeNetWorkDialog();
		}
		if (isRunning() == false) {
			return null;
		}
		networkDialog = NetworkErrorDialog.create(
				this, title, msg);
		if (networkDialog != null) {
			networkDialog.show();
		}
		return networkDialog;
	}

	protected final void closeNetWorkDialog() {
		if (networkDialog == null) {
			return;
		}
		// Unlike closeProgressDialog, the field stays set when the activity is finishing or
		// destroyed.
		if (isSelfDestoryed() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
				|| isFinishing()) {
			return;
		}
		if (networkDialog.isShowing()) {
			networkDialog.dismiss();
		}
		networkDialog = null;
	}

	// -----------Exit模块---------------//
	public static void exit() {
		try {
			Process.killProcess(Process.myPid());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		System.exit(0);
	}

	// ---------------其他module-------------//

	public static void setAttrForDialog(AlertDialog dialog, Context context) {
		// The dialog is made square with the configured width plus 20 dp of padding. For example,
		// if progress_dialog_width resolves to 200 px and 20 dp converts to 40 px, the window is
		// 240 × 240 px; if reading the width throws, 50 dp is used instead.
		int padding = 0;
		padding = DensityUtil.dip2px(context, 20);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams attr = dialogWindow.getAttributes();
		dialogWindow.setBackgroundDrawableResource(R.color.transparent);
		// The starting value 100 is always overwritten, either from the resource or in the catch
		// block.
		int width = 100;
		try {
			width = context.getResources().getDimensionPixelSize(
					R.dimen.progress_dialog_width);// 读取信息存在异常时处理
		} catch (Exception e) {
			e.printStackTrace();
			width = DensityUtil.dip2px(context, 50);
		}
		attr.width = width + padding;
		attr.height = attr.width;
		attr.dimAmount = 0.0f;// 关闭进度条显示时的背景黑暗效果
		dialog.getWindow()
				.setAttributes(attr);
	}

	
	@Override
	public void startActivityForResult(Intent intent, int requestCode){
		super.startActivityForResult(intent, requestCode);
		// The slide-left transition runs after every request that goes through this two-argument
		// override.
		overridePendingTransition(R.anim.slideleft_in,R.anim.slideleft_out);
	}

	@Override
	public void finish(){
		// Every finish, including onGoBack and the -1988 exit path, plays the slide-right
		// transition.
		super.finish();
		overridePendingTransition(R.anim.slideright_in,R.anim.slideright_out);
	}

	/**
     * 设置是否禁用滑动关闭Activity
     */
    public void setDisableSwipe() {
        // This does nothing when the swipe helper failed to initialise.
        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        if (mSwipeBackLayout != null) {
            mSwipeBackLayout.setEnableGesture(false);
        }
    }
    private boolean init_suc=false;
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The helper's onPostCreate runs only if onActivityCreate succeeded in onCreate.
        if(init_suc)
        mHelper.onPostCreate();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // The helper's lookup is tried only when the normal lookup finds nothing and the helper
        // was set up.
        if (v == null && mHelper != null&&init_suc)
            return mHelper.findViewById(id);
        return v;
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
    	if(init_suc)
        return mHelper.getSwipeBackLayout();
    	else 
    		return null;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
        if(swipeBackLayout!=null){
        	swipeBackLayout.setEnableGesture(enable);
        }
    }

    @Override
    public void scrollToFinishActivity() {
        // The window is made translucent before the scroll, so the activity beneath shows while
        // this one slides away. The scroll is skipped when there is no swipe layout.
        Utils.convertActivityToTranslucent(this);
        SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
        if(swipeBackLayout!=null){
        	swipeBackLayout.scrollToFinishActivity();
        }
    }
    /**
     * This returns this Activity as the Context for inflation and the layout containers.
     */
    private final Activity getActivity(){
    	return this;
    }
}
