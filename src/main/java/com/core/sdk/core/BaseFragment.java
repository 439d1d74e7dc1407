/*
 * Base screen fragment that registers itself with the application as a TtListener from onCreate to
 * onDestroy. onCreateView wraps the subclass layout under an optional action bar whose left area
 * finishes the host activity. Events it sends are stamped with its class-name scope, and its
 * messages go to the application tagged with that scope, so they come back to executeMessage on
 * the main thread. The progress helpers replace any dialog they showed before.
 */
package com.core.sdk.core;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.core.sdk.R;

import roboguice.fragment.RoboFragment;

/**
 * Fragment基类:与BaseActivity一样提供ActionBar、事件收发和等待框
 */
public abstract class BaseFragment extends RoboFragment implements
		ActionBarConfig.OnActionBarClickListener, MessageSender, TtListener {

	protected String tag = this.getClass().getSimpleName();

	private BaseApplication app = null;

	/**
	 * Built from the class name, not from this instance; removeMessage passes it to match messages
	 * that this class sent.
	 */
	private final EventScope from = new EventScope(this.getClass().getName());

	protected ViewGroup mGlobalView = null;

	private ActionBarConfig mActionBar = null;

	/**
	 * Volatile so other threads, such as the event thread calling executeEvent, see the value set
	 * in onDestroy.
	 */
	private volatile boolean isSelfDestoryed = false;

	protected AlertDialog progressDialog = null;

	// 获取内容视图
	protected abstract int getContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSelfDestoryed = false;
		// The cast requires the app's Application class to be BaseApplication or a subclass.
		app = (BaseApplication) getActivity().getApplication();
		app.registerTtListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(getContentView(), container, false);
		mActionBar = onActionBarCreate();
		// With a bar, a vertical LinearLayout puts the bar above the content, which fills the
		// rest; without one, the layout root must itself be a ViewGroup.
		if (mActionBar != null) {
			LinearLayout linear = new LinearLayout(getActivity());
			linear.setOrientation(LinearLayout.VERTICAL);
			View actionBarView = inflateActionBarView();
			mActionBar.setViewAndListener(actionBarView, this);
			linear.addView(actionBarView);
			linear.addView(contentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mGlobalView = linear;
		} else {
			mGlobalView = (ViewGroup) contentView;
		}
		View back = mActionBar == null ? null : mActionBar.getLeftLayout();
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes the whole host activity, not just this fragment.
					getActivity().finish();
				}
			});
		}
		return mGlobalView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isSelfDestoryed = true;
		app.unRegisterTtListener(this);
	}

	/**
	 * onCreate之前为null
	 */
	protected final BaseApplication getApp() {
		return app;
	}

	protected final ViewGroup getGlobalView() {
		return mGlobalView;
	}

	@SuppressWarnings("unchecked")
	protected <V extends View> V find(int id) {
		// Works only after onCreateView has set mGlobalView; the caller picks V, and a wrong type
		// fails with ClassCastException at the assignment.
		return (V) mGlobalView.findViewById(id);
	}

	public final boolean isSelfDestoryed() {
		return isSelfDestoryed;
	}

	// -----------ActionBar-----------------//
	protected ActionBarConfig onActionBarCreate() {
		return null;
	}

	protected View inflateActionBarView() {
		return LayoutInflater.from(getActivity()).inflate(R.layout.layout_actionbar, null);
	}

	protected final ActionBarConfig getActionBarMenu() {
		return mActionBar;
	}

	@Override
	public void onActionBarClick(View button) {
	}

	// -----------事件与消息-----------------//
	@Override
	public void sendEvent(AppEvent event) {
		// An explicit source is kept; only a missing one becomes this fragment's scope.
		if (event.getFrom() == null) {
			event.setFrom(getLocation());
		}
		app.sendEvent(event);
	}

	@Override
	public void executeEvent(AppEvent event) {
	}

	@Override
	public void executeMessage(Message msg) {
	}

	public final void sendEmptyMessage(int what) {
		sendEmptyMessageDelayed(what, 0);
	}

	public final void sendEmptyMessageDelayed(int what, long delay) {
		// Taken from the platform pool, with only what set.
		Message msg = Message.obtain();
		msg.what = what;
		app.sendMessageDelayed(new DoWhatMessage(from, msg), delay);
	}

	public final void removeMessage(int what) {
		app.removeMessage(from, what);
	}

	public final void postRunOnUi(UITask task) {
		app.postRunOnUi(task);
	}

	protected final EventScope getLocation() {
		return from;
	}

	public static final EventScope findLocation(Class<?> clazz) {
		return new EventScope(clazz.getName());
	}

	// -----------等待框-----------------//
	protected AlertDialog showProgressDialog(String msg) {
		closeProgressDialog();
		// Returns null, with nothing shown, once the fragment is destroyed or detached from its
		// activity.
		if (isSelfDestoryed || getActivity() == null) {
			return null;
		}
		progressDialog = BaseActivity.showProgressDialog(getActivity(), msg);
		return progressDialog;
	}

	protected void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleared even when the dialog was already hidden.
		progressDialog = null;
	}
}
