/*
 * Settings screen that fills a SettingAdapter with setting rows, sends each tap to another screen
 * or a background task based on the row's integer id, and keeps an account footer under the list.
 * Row ids come from one static counter, and onItemClick, onItemLongClick and clearRemindBadge all
 * compare rows against those constants. Cache clearing, backup, bookshelf scanning, update checks,
 * logout and temporary login each run as a task subclass. Their callbacks show and close the
 * shared progress dialog and reset busy flags that block a second run. SettingService events reach
 * executeEvent, which can post a message that executeMessage turns into an extra
 * download-directory row.
 */
package com.pelverix.activity;

import com.pelverix.util.ToastUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.UITask;
import com.core.sdk.core.AppEvent;
import com.pelverix.R;
import com.pelverix.adapter.SettingAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.CirclePublicChoiceDialog;
import com.pelverix.fragment.DialogChoiceListener;
import com.pelverix.model.BookGroup;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.DeviceInfo;
import com.pelverix.model.VersionCheckResult;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.TextSettingItem;
import com.pelverix.model.SwitchSettingItem;
import com.pelverix.model.AdItem;
import com.pelverix.model.BlankItem;
import com.pelverix.model.ToggleItem;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VersionInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.BackUpTask;
import com.pelverix.task.CacheClearTask;
import com.pelverix.task.CheckAppUpdateTask;
import com.pelverix.task.UserLogoutTask;
import com.pelverix.task.BookScanTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.StoragePathHelper;
import com.pelverix.util.DroidUtil;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.message.IUmengCallback;

import app.dialog.ShieldBackDialog;
import dialog.ConfirmDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * The activity is its own listener for footer clicks, the about view's long click and list item
 * clicks. Each handler works out what was touched from view identity or from the row's data
 * object.
 */
public class SettingActivity extends SupperActivity implements View.OnClickListener,
        View.OnLongClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

	/**
	 * Static initializers run in textual order, so pushId is 100, helpId 101, themeId 102 and so
	 * on up to privacyId at 114. Putting a new id between two others shifts every later value, but
	 * the ids stay distinct because each one takes its own getAndIncrement.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger(100);
	private static final int pushId = idGenerator.getAndIncrement();
	private static final int helpId = idGenerator.getAndIncrement();
	private static final int themeId = idGenerator.getAndIncrement();
	private static final int rateId = idGenerator.getAndIncrement();
	private static final int updateId = idGenerator.getAndIncrement();
	private static final int preferenceId = idGenerator.getAndIncrement();
	private static final int aboutId = idGenerator.getAndIncrement();
	private static final int clearCacheId = idGenerator.getAndIncrement();
	private static final int unusedId = idGenerator.getAndIncrement();
	private static final int switchAccountId = idGenerator.getAndIncrement();
	private static final int backupId = idGenerator.getAndIncrement();
	private static final int scanShelfId = idGenerator.getAndIncrement();
	private static final int downloadDirId = idGenerator.getAndIncrement();
	private static final int saveListId = idGenerator.getAndIncrement();
	private static final int privacyId = idGenerator.getAndIncrement();


	/**
	 * Plain launch intent; it carries no extras.
	 */
	public static Intent newIntent(Context context) {
		return new Intent(context, SettingActivity.class);
	}

	@InjectView(R.id.act_setting_list)
	ListView settingList;

	/**
	 * Assigned in onCreate; the click handlers check it for null before use.
	 */
	SettingAdapter adapter;

	@InjectView(R.id.act_setting_about)
	View aboutView;

	/**
	 * These stay null unless a user was stored when the screen was created, because
	 * addAccountFooter returns before inflating them.
	 */
	private TextView changeAccountView;
	private TextView cancelAccountView;

	private final int mode = 0x01;

	/**
	 * Acts only on the ToggleItem whose id is pushId. It reports the new state, asks the Umeng
	 * push agent to enable or disable with empty callbacks, and then stores the choice. The
	 * preference is written as soon as the request is issued, not when a callback confirms it, so
	 * it records the requested state. If the agent call throws, the exception is printed and the
	 * preference write is skipped.
	 */
	private ItemClickListener switchListener = new ItemClickListener() {
		@Override
		public void onItemChanged(AdapterItem item, View clickView, int... sourceIDs) {
			ToggleItem toggleItem = (ToggleItem) item.getData();
			if (toggleItem.getItemId() == pushId) {
				boolean check = toggleItem.isCheck();
				DroidUtil.reportEventWithKeyValue("Setting_Push", check ? "开启"
						: "关闭");

				try {
					if (check) {
						SupperApplication.getPushAgent().enable(new IUmengCallback() {

							@Override
							public void onSuccess() {

							}

							@Override
							public void onFailure(String s, String s1) {

							}
						});
					} else {
						SupperApplication.getPushAgent().disable(new IUmengCallback() {

							@Override
							public void onSuccess() {

							}

							@Override
							public void onFailure(String s, String s1) {

							}
						});
					}

					AppPreferences.setUmengPushOpen(check);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	};

	private final int loginRequestCode = 1000;

	/**
	 * Stops loginTempUser from starting a second UserLoginTask while one is running; the task's
	 * onFinally clears it.
	 */
	private boolean isFetchingUser = false;

	/**
	 * Set in the backup task's onPreExecute and cleared in its onFinally. While it is true,
	 * confirmBackup returns early and onKeyDown swallows the first back press. Volatile makes
	 * writes visible across threads.
	 */
	private volatile boolean isBackingUp = false;

	private volatile boolean isScanning = false;

	/**
	 * Created lazily by the first scanBookshelf call and reused by later scans. It is the channel
	 * BookScanTask uses to send progress text back.
	 */
	private volatile SettingHandler messageHandler = null;

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep it reachable. It
	 * forwards WHAT_SCAN_PROGRESS text to showProgressMessage. It is built in scanBookshelf, which
	 * runs from onItemClick, so it binds to the main looper and handleMessage runs on the UI
	 * thread.
	 */
	private static class SettingHandler extends Handler {
		WeakReference<SettingActivity> activityRef = null;

		public SettingHandler(SettingActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SettingService.WHAT_SCAN_PROGRESS) {
				String message = msg.obj.toString();
				activityRef.get().showProgressMessage(message);
			}
		}
	}

	/**
	 * Sets the action bar title to the settings label.
	 */
	@Override
	protected ActionBarConfig onActionBarCreate() {
		return new ActionBarConfig("设置");
	}

	/**
	 * The footer is added before setAdapter because older platform versions let ListView take
	 * footers only before an adapter is set. buildSettingItems runs only after the adapter field
	 * is assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAccountFooter();
		adapter = new SettingAdapter(this);
		settingList.setAdapter(adapter);
		settingList.setOnItemClickListener(this);
		settingList.setOnItemLongClickListener(this);
		aboutView.setOnLongClickListener(this);
		buildSettingItems();
		// Depends on the footer views created in addAccountFooter; without a user at creation time
		// it does nothing.
		updateAccountFooter();
		// The event names this screen's location as its sender; executeEvent acts on
		// WHAT_SETTING_INIT only when that location matches, so init events from other screens are
		// ignored.
		sendEvent(new AppEvent(getLocation(), SettingService.WHAT_SETTING_INIT));
	}

	/**
	 * The footer is inflated without a parent and attached only for a stored user; with no user,
	 * neither the footer nor its listeners exist.
	 */
	private void addAccountFooter() {
		UserInfo2 u = AppPreferences.getUserInfo();
		if (u == null) {
			return;
		}
		View footerView = LayoutInflater.from(this).inflate(R.layout.footer_setting_list, null);
		changeAccountView = (TextView) footerView.findViewById(R.id.footer_setting_change_account);
		changeAccountView.setOnClickListener(this);
		cancelAccountView = (TextView) footerView.findViewById(R.id.footer_setting_cancel_account);
		cancelAccountView.setOnClickListener(this);

		settingList.addFooterView(footerView);
	}

	/**
	 * Absent or temporary users get a login label and real users a logout label; cancelAccountView
	 * is hidden in both branches. It runs again on WHAT_USER_LOGIN and WHAT_USER_CHANGED events.
	 */
	private void updateAccountFooter() {
		// The footer only exists when a user was present at creation
		if (changeAccountView == null || cancelAccountView == null) {
			return;
		}
		UserInfo2 u = AppPreferences.getUserInfo();
		if (u == null || u.isTempUser()) {
			cancelAccountView.setVisibility(View.GONE);
			changeAccountView.setText("登录");
			return;
		}
		cancelAccountView.setVisibility(View.GONE);
		changeAccountView.setText("退出登录");
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity. When the footer fields are null, the non-null clicked
		// view can never match them.
		if (v == changeAccountView) {
			changeAccount();
		} else if (v == cancelAccountView) {
			cancelAccoutAction();
		}
	}

	/**
	 * Opens the account cancellation page in WebViewActivity with a fixed title.
	 */
	private void cancelAccoutAction() {
		String accountUrl = "http://account.example/cancellation-account?name=app&hostsdk=fullscreen";
		String accountTitle = "注销用户";
		Intent intent = WebViewActivity.createIntent(this, accountTitle, accountUrl, false);
		startActivity(intent);
	}

	/**
	 * An absent or temporary user gets the login screen, started for result with loginRequestCode;
	 * onActivityResult closes this screen if that login succeeds. A real user gets a confirmation
	 * dialog before logout.
	 */
	private void changeAccount() {
		UserInfo2 u = AppPreferences.getUserInfo();

		if (u == null || u.isTempUser()) {
			Intent intent = LoginActivityNew.createLoginIntent(this);
			startActivityForResult(intent, loginRequestCode);
			DroidUtil.reportEventByName("Setting_Switch_Acct");
		} else {
			showLogoutDialog();
		}

	}

	/**
	 * OK dismisses the dialog and then starts logout; cancel only dismisses it.
	 */
	private void showLogoutDialog() {
		CirclePublicChoiceDialog.newInstance(getSupportFragmentManager())
				.setTopTitle("退出登录")
				.setTitleText("您将退出当前账号")
				.setOkText("确认")
				.setCancelText("取消")
				.setTitleGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL)
				.setTitleColor(0xff676767)
				.showDialog(new DialogChoiceListener() {
					@Override
					public void onOk(DialogFragment dialogFragment) {
						dialogFragment.dismiss();
						logout();
					}

					@Override
					public void onCancel(DialogFragment dialogFragment, Object o) {
						dialogFragment.dismiss();
					}
				});
	}

	/**
	 * Clears the adapter first so a rebuild does not duplicate rows. The order is ad, clear cache,
	 * spacer, privacy, spacer, preference switch, spacer, about, optional debug rows, ad. The
	 * preference switch gets the negation of AppPreferences.isEnterPreferenceChoice().
	 */
	private void buildSettingItems() {
		adapter.clearItems();//清空列表

		adapter.addItem(new AdItem(), null);

		adapter.addItem(new TextSettingItem("清理历史缓存", clearCacheId), null);

		adapter.addItem(new BlankItem(), null);

		adapter.addItem(new TextSettingItem("隐私协议", privacyId), null);

		adapter.addItem(new BlankItem(), null);

		adapter.addItem(new SwitchSettingItem("喜好设置", !AppPreferences.isEnterPreferenceChoice(), preferenceId), null);

		adapter.addItem(new BlankItem(), null);

		adapter.addItem(new TextSettingItem("关于我们", aboutId), null);

		// This debug-only row is dispatched in onItemClick to logout, which then logs in a
		// temporary user.
		if (AppConfig2.isDebugModel()) {
			adapter.addItem(new BlankItem(), null);
			adapter.addItem(new TextSettingItem("切换至临时账户", switchAccountId), null);
		}

		adapter.addItem(new AdItem(), null);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Always returns true, so every long press is consumed. Only the about row acts, showing a
	 * toast with the analytics channel.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		if (adapter == null) {
			return true;
		}
		int count = adapter.getCount();
		if (count < 1) {
			return true;
		}
		// No header view is added, so list positions match adapter indexes for item rows.
		AdapterItem item = adapter.getAdapterItem(position);
		Object obj = item.getData();

		if (obj instanceof AdItem || obj instanceof BlankItem) {
			return true;
		}

		if (obj instanceof ToggleItem) {
			return true;
		}
		if (!(obj instanceof TextSettingItem)) {
			return true;
		}
		TextSettingItem tsItem = (TextSettingItem) obj;
		if (tsItem.getItemId() == aboutId) {
			String channelId = AnalyticsConfig.getChannel(SettingActivity.this);
			ToastUtil.show(SettingActivity.this, "channelName=" + channelId);
		}
		return true;
	}

	/**
	 * Skips ad, spacer and toggle rows, then reads the id from a text or switch row. Any other
	 * data type leaves itemId at 0, which matches no id because the counter starts at 100. The if
	 * chain then returns right after the first matching action.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		if (count < 1) {
			return;
		}
		AdapterItem item = adapter.getAdapterItem(position);
		Object obj = item.getData();

		if (obj instanceof AdItem || obj instanceof BlankItem) {
			return;
		}

		if (obj instanceof ToggleItem) {
			return;
		}

		int itemId = 0;
		if (obj instanceof TextSettingItem) {
			itemId = ((TextSettingItem) obj).getItemId();
		}
		else if (obj instanceof SwitchSettingItem) {
			itemId = ((SwitchSettingItem) obj).getItemId();
		}

		if (itemId == themeId) {
			Intent intent = ToggleSkinActivity.createIntent(this);
			startActivity(intent);
			DroidUtil.reportEventByName("Setting_Theme");
			return;
		}

		if (itemId == helpId) {
			Intent intent = WebViewActivity.createIntent(this,"帮助与反馈","https://help.example/WebResource/page/spa/qa.html?hostsdk=unshareable",false);
			startActivity(intent);
			return;
		}

		if (itemId == rateId) {
			rateApp();
			return;
		}

		if (itemId == updateId) {
			checkAppUpdate();
			return;
		}

		// Passes this screen's location to the preference screen.
		if (itemId == preferenceId) {
			startActivity(PreferenceChoiceActivity.createIntent(SettingActivity.this, getLocation()));
			DroidUtil.reportEventByName("Setting_Pre");
			return;
		}

		if (itemId == aboutId) {
			Intent intent = AboutActivity.newIntent(this);
			startActivity(intent);
			DroidUtil.reportEventByName("Setting_About");
			return;
		}

		if (itemId == clearCacheId) {
			clearCache();
			DroidUtil.reportEventByName("Setting_Del_Cache");
			return;
		}

		if (itemId == unusedId) {
			return;
		}

		// Runs the same logout flow as the footer dialog, without asking for confirmation.
		if (itemId == switchAccountId) {
			logout();
			return;
		}

		if (itemId == backupId) {
			confirmBackup();
			DroidUtil.reportEventByName("Setting_Backup");
			return;
		}

		if (itemId == scanShelfId) {
			scanBookshelf(true);
			return;
		}

		if (itemId == downloadDirId) {
			Intent intent = ChoiceDevInfoActivity.createIntent(this);
			startActivity(intent);
			return;
		}

		if (itemId == saveListId) {
			startActivity(BookGroupChoiceActivity.getStartIntent(this));
			DroidUtil.reportEventByName("Setting_Save_List");
			return;
		}

		// The privacy URL is read from the stored config at click time, not when the list is
		// built.
		if (itemId == privacyId) {
			//隐私策略
			Intent intent = BarHasSharedWebActivity.createIntent(this, "隐私策略", AppPreferences.getUmengConfig().getPrivacyPolicyUrl(),false);
			startActivity(intent);
			return;
		}
	}

	/**
	 * Runs super first, then handles three event kinds. The preference-saved and user events touch
	 * views, so they go through postRunOnUi to reach the UI thread.
	 */
	@Override
	public void executeEvent(AppEvent event) {
		super.executeEvent(event);
		if (event.getWhat() == SettingService.WHAT_SETTING_INIT
				&& event.getFrom().getUri()
				.equalsIgnoreCase(getLocation().getUri())) {
			try {
				// The download-directory row is added only when at least two storage volumes are
				// reported. One volume gives size 1 and returns with no row; internal storage plus
				// a card gives size 2 and sends message 1. A null list or an exception also leaves
				// the row out.
				List<StoragePathHelper.StorageVolume> infos = StoragePathHelper.getInstance().getVolumes(this);
				if (infos == null || infos.size() < 2) {
					return;
				}
				// What value 1 equals the 0x01 that executeMessage checks.
				sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (event.getWhat() == SettingService.WHAT_PREFERENCE_SAVED) {
			postRunOnUi(new UITask() {

				@Override
				public void run() {
					clearRemindBadge();
				}
			});
		}
		else if(event.getWhat() == SettingService.WHAT_USER_LOGIN || event.getWhat() == SettingService.WHAT_USER_CHANGED){
			postRunOnUi(new UITask() {
				@Override
				public void run() {
					updateAccountFooter();
				}
			});
		}
	}

	/**
	 * Walks every row and clears the remind flag on the preference switch only, then refreshes the
	 * list.
	 */
	private void clearRemindBadge() {
		for (AdapterItem item : adapter.getItems()) {
			Object obj = item.getData();
			if (obj instanceof SwitchSettingItem) {
				SwitchSettingItem stemp = (SwitchSettingItem) obj;
				int itemId = stemp.getItemId();
				if (preferenceId == itemId) {
					stemp.setHasRemind(false);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends a separator and the download-directory row after the closing ad row. Each 0x01
	 * message appends them again, so the row appears once only if WHAT_SETTING_INIT is handled
	 * once per creation.
	 */
	@Override
	public void executeMessage(Message msg) {
		super.executeMessage(msg);
		if (msg.what == 0x01) {
			adapter.addItem(ListItemModel.getLineSItem(), null);
			adapter.addItem(new TextSettingItem("设置书籍下载目录", downloadDirId), null);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The progress dialog is shown before the task starts. onFinally closes it on both success and
	 * failure, and the "done" toast appears whatever the Boolean result is.
	 */
	private void clearCache() {
		showProgressDialog("清理中...");
		new CacheClearTask(this) {
			@Override
			protected void onSuccess(Object resultObj) throws Exception {
				Boolean result = (Boolean) resultObj;
				ToastUtil.show(SettingActivity.this.getApplicationContext(), "清理完成");
			}

			@Override
			protected void onFinally() throws RuntimeException {
				SettingActivity.this.closeProgressDialog();
			}
		}.execute();
	}

	private void rateApp() {
		try {
			Uri marketUri = Uri
					.parse("market://details?id=" + getPackageName());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(marketIntent);
		} catch (Exception e) {
			ToastUtil.show(this, "暂无可评分的应用市场");
		}
	}

	/**
	 * Acts only on the login request with RESULT_OK. The toast uses the application context
	 * because this activity finishes right after. A cancelled login leaves the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent pData) {
		super.onActivityResult(requestCode, resultCode, pData);
		if (requestCode == loginRequestCode) {
			if (resultCode == RESULT_OK) {
				ToastUtil.show(SupperApplication.getAppContext(), "登录成功");
				finish();
			}
		}
	}

	/**
	 * On success it shows a toast, tells MainActivity to update, and then tries a temporary login.
	 * loginTempUser returns at once if a user is still stored, so that login depends on logout
	 * having cleared it. A failure shows error code 001.
	 */
	private void logout() {
		new UserLogoutTask(this) {
			@Override
			protected void onSuccess(Boolean result) throws Exception {
				super.onSuccess(result);
				ToastUtil.show(getContext(), "退出登录成功!");
				MainActivity.sendUpdateEvent();
				loginTempUser();
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				ToastUtil.show(SupperApplication.getAppContext(), "切换失败[001]");
			}
		}.execute();
	}

	/**
	 * Runs only when no user is stored and no fetch is in progress. onFinally clears the flag on
	 * success or failure, so a failed attempt can be retried. Failures show error code 002.
	 */
	private void loginTempUser() {
		UserInfo2 currentUser = AppPreferences.getUserInfo();
		if (currentUser != null) {
			return;
		}
		if (isFetchingUser) {
			return;
		}
		isFetchingUser = true;
		UserLoginTask userLoginTask = new UserLoginTask(this, "", "","SettingActivity") {
			@Override
			protected void onFinally() throws RuntimeException {
				isFetchingUser = false;
			}

			@Override
			protected void onSuccess(UserInfo2 userInfo2) throws Exception {
				super.onSuccess(userInfo2);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				ToastUtil.show(SupperApplication.getAppContext(), "切换失败[002]");
			}
		};
		userLoginTask.execute();
	}

	/**
	 * For a stored user, shows a dialog with the user id, device id and channel id, each under its
	 * own label line, and returns true to consume the press. Without a user it returns false, so
	 * the long press is not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v == aboutView) {
			UserInfo2 userInfo2 = AppPreferences.getUserInfo();
			if (userInfo2 != null) {
				StringBuffer message = new StringBuffer();
				message.append("用户ID:");
				message.append("\n");
				String userID = userInfo2.getUserID();
				message.append(userID);

				message.append("\n");
				message.append("设备ID:");
				message.append("\n");
				String deviceUUID = SettingService.getDeviceID();
				message.append(deviceUUID);

				message.append("\n");
				message.append("渠道ID:");
				message.append("\n");
				String channelId = SupperApplication.appChannelId();
				message.append(channelId);

				SupperActivity.showMessageDialog(this, "用户信息", message.toString(), "确定", null, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * During a backup only the first back press (repeat count 0) is swallowed; repeats and other
	 * keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isBackingUp) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * onPreExecute sets the busy flag and makes the progress dialog non-cancelable so it cannot be
	 * dismissed mid-backup. onFinally clears the flag and closes the dialog on both success and
	 * failure.
	 */
	private void doBackup() {
		new BackUpTask(this) {

			@Override
			protected void onPreExecute() throws Exception {
				super.onPreExecute();
				isBackingUp = true;
				AlertDialog pd = SettingActivity.this.showProgressDialog("备份中... 请耐心等待！");
				if (pd != null) {
					pd.setCancelable(false);
				}
			}

			@Override
			protected String run() throws Exception {
				return super.run();
			}

			@Override
			protected void onSuccess(String s) throws Exception {
				super.onSuccess(s);
				ToastUtil.show(SupperApplication.getAppContext(), "备份成功！");
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				isBackingUp = false;
				SettingActivity.this.closeProgressDialog();
			}
		}.execute();
	}

	/**
	 * Ignores the request while a backup runs. On API 23 and above the permission note comes first
	 * in the instructions. On OK, backup starts at once below API 23 or when write permission is
	 * already granted; otherwise it requests the permission with request code 1.
	 */
	private void confirmBackup() {
		if (isBackingUp) {
			return;
		}
		StringBuilder sb = new StringBuilder();

		if (DeviceInfo.getCurrentSDKVersion() >= 23) {
			sb.append("(*)备份需要获取SD卡写权限，请在稍后的提示中选允许");
			sb.append("\n");
		}
		sb.append("(1)备份过程中请不要有任何其它操作");
		sb.append("\n");
		sb.append("(2)如果书籍较多，备份时间则会比较漫长");
		sb.append("\n");
		sb.append("(3)备份文件路径为：根目录下backup_reader.zip文件。注意文件名是不能修改的");
		sb.append("\n");
		sb.append("(4)确认你的手机有足够的空间");
		sb.append("\n");
		sb.append("(5)恢复时请先把备份文件复制到新设备的根目录");
		sb.append("\n");
		sb.append("(6)强烈建议只在更换手机或刷机时才使用此功能");
		showConfirmDialog(this, "备份提示", sb.toString(), null,
				new ConfirmDialog.DialogCallback() {
					@Override
					public void onOK(Bundle bundle) {
						//做Android 6.0权限检测
						if (DeviceInfo.getCurrentSDKVersion() < 23) {
							doBackup();
							return;
						}
						if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							doBackup();
							return;
						}
						requestPermissionsWithRationale(1, "备份需要获取到SD卡的读写权限才能正常使用", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
					}

					@Override
					public void onCancel(Bundle bundle) {

					}
		});
	}

	/**
	 * Only one permission is requested, so only the first result is read. When permission is
	 * denied and the system will still show a rationale, a toast appears. When it will not, as
	 * after the user blocks further prompts, a dialog points to the system settings page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doBackup();
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
					ToastUtil.show(this, "获取权限失败，将不能使用备份功能！");
				} else {
					SupperActivity.showMessageDialog(this, "提示",
							"未获取到权限。请在设置->应用->" + getResources().getString(R.string.app_name) + "->权限->储存，手动开启权限！", "确定",null,null);
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Ignores a call while a scan runs. The root shelf is group 0, and autoShow decides whether
	 * the task shows progress. onFinally always clears the flag, closes any dialog, shows the
	 * completion message and sends a false wifi-flag event.
	 */
	private void scanBookshelf(boolean autoShow) {
		if (isScanning) {
			return;
		}
		if (messageHandler == null) {
			messageHandler = new SettingHandler(this);
		}
		isScanning = true;

		new BookScanTask(this, new BookGroup(0, "我的书架"), messageHandler, autoShow) {
			@Override
			protected boolean isOpened() {
				return false;
			}

			@Override
			protected void onPreExecute() throws Exception {
				if (this.isShowProgress()) {
					SettingActivity.this.showProgressDialog("扫描中...");
				}
			}

			@Override
			protected void onFinally() throws RuntimeException {
				isScanning = false;
				SettingActivity.this.closeProgressDialog();
				SupperActivity.showMessageDialog(SettingActivity.this, "提示", "扫描完成", "确定", null, null);
				BookShelfFragment.sendWifiFlagEvent(false);
			}
		}.execute();
	}

	/**
	 * Called from SettingHandler with scan progress text. It does nothing when no progress dialog
	 * exists, as with a scan that runs without showing progress.
	 */
	public void showProgressMessage(String message) {
		if (progressDialog == null) {
			return;
		}
		progressDialog.setMessage(message);
		progressDialog.isShowing();
	}

	private AlertDialog updateDialog;

	private boolean isCheckingUpdate = false;

	/**
	 * The busy flag blocks repeat checks until onFinally clears it. A null result, or an existing
	 * version without info, ends silently. An existing version with info opens the update dialog;
	 * no newer version shows an up-to-date toast.
	 */
	private void checkAppUpdate() {
		if (isCheckingUpdate) {
			return;
		}
		isCheckingUpdate = true;
		showProgressDialog("");
		new CheckAppUpdateTask(this) {
			@Override
			protected void onSuccess(Object resultObj) throws Exception {
				VersionCheckResult result = (VersionCheckResult) resultObj;
				super.onSuccess(result);
				if (result == null) {
					return;
				}
				if (result.isExist()) {
					VersionInfo versionInfo = result.getVersionInfo();
					if (versionInfo == null)
						return;
					showUpdateDialog(versionInfo);
				} else {
					ToastUtil.show(SettingActivity.this, "当前已是最新版本！");
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				ToastUtil.show(SettingActivity.this, "检测失败,稍后再试");
			}

			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				SettingActivity.this.closeProgressDialog();
				isCheckingUpdate = false;
			}
		}.execute();

	}

	/**
	 * Reports an analytics event with this activity as context.
	 */
	private void trackEvent(String event){
		DroidUtil.reportEvent(this, event);
	}

	/**
	 * The version label wraps the description, so "2.1" becomes "V2.1版本". The close button and the
	 * back key both go through dismissUpdateDialog, which records the close. The update button
	 * only dismisses and then starts downloading the APK under a fixed file name.
	 */
	private void showUpdateDialog(VersionInfo vi) {
		trackEvent("Update_PV");

		updateDialog = ShieldBackDialog.create(this);
		updateDialog.setCanceledOnTouchOutside(false);
		View updateView = LayoutInflater.from(this).inflate(
				R.layout.layout_app_update, null);
		View closeView = updateView
				.findViewById(R.id.layout_app_update_close);

		TextView versionTxt = (TextView) updateView
				.findViewById(R.id.layout_app_update_ver);
		ListView descLV = (ListView) updateView
				.findViewById(R.id.layout_app_update_desc);
		ImageView updateButton = (ImageView) updateView
				.findViewById(R.id.layout_app_update_btn);
		String versionDesc = "V" + vi.getVersionDesc() + "版本";
		versionTxt.setText(versionDesc);
		descLV.setAdapter(new ArrayAdapter<String>(this,
				R.layout.item_app_update_list, vi.getIntro()));
		final String url = vi.getUrl();
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissUpdateDialog();
			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (updateDialog != null) {
					updateDialog.dismiss();
				}
				MainActivity.downloadApk(url , "reader_new.apk");
				trackEvent("Update_Done");
			}
		});
		((ShieldBackDialog)updateDialog).setOnKeyDownBackListener(new ShieldBackDialog.BackKeyListener(){

			@Override
			public boolean onBack() {
				dismissUpdateDialog();
				return true;
			}
		});

		updateDialog.setView(getLayoutInflater().inflate(R.layout.layout_app_update,null));
		updateDialog.show();
		// Called after show because AlertDialog installs its own layout when first shown; setting
		// the window content afterwards replaces it with updateView.
		updateDialog.getWindow().setContentView(updateView);

	}

	/**
	 * Also stores the closed-by-user preference and reports a cancel event, even if the dialog
	 * field is null.
	 */
	private void dismissUpdateDialog(){
		if (updateDialog != null) {
			updateDialog.dismiss();
		}
		AppPreferences.setAppUpdateClickedClose(true);
		trackEvent("Update_Cancel");
	}

	/**
	 * This layout must contain act_setting_list and act_setting_about, the views injected into
	 * settingList and aboutView.
	 */
	@Override
	protected int getContentView() {
		return R.layout.act_setting;
	}

}
