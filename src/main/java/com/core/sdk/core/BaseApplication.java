/*
 * Routes events and messages between registered TtListener objects. sendEvent queues delivery on
 * one daemon thread, which calls executeEvent on each listener whose class name the target scope
 * contains; messages go through a main-looper Handler to executeMessage. The pending list mirrors
 * queued messages so removeMessage can cancel them by sender. onCreate publishes the static
 * instance, registers TaskService and turns connectivity broadcasts into NetworkStateEvent events
 * for EventScope.any.
 */
package com.core.sdk.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.core.sdk.task.TaskService;

import network.NetworkStateEvent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 应用的事件中心:事件在事件线程上送到目标范围内注册的TtListener,消息在主线程上送回发送者
 */
public class BaseApplication extends Application implements MessageSender {

	/**
	 * Null until onCreate runs; the static accessors and containsMessageHandListener read it.
	 */
	private static BaseApplication app;

	/**
	 * Copy-on-write lets both threads iterate while listeners register or unregister; a listener
	 * removed mid-dispatch can still get the current item.
	 */
	private final CopyOnWriteArrayList<TtListener> listeners = new CopyOnWriteArrayList<TtListener>();

	private final CopyOnWriteArrayList<DoWhatMessage> pending = new CopyOnWriteArrayList<DoWhatMessage>();

	/**
	 * One thread, so events reach listeners one at a time in send order.
	 */
	private static final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "APP-EVENT");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			DoWhatMessage m = (DoWhatMessage) msg.obj;
			// Removed before dispatch, so a later removeMessage no longer tries to cancel it.
			pending.remove(m);
			for (TtListener l : listeners) {
				// With a source set, only listeners whose exact class name equals the source URI
				// get the message, so all registered instances of that class share it.
				if (m.getFrom() == null || m.getFrom().getUri().equals(l.getClass().getName())) {
					l.executeMessage(m.getMessage());
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		registerTtListener(new TaskService());
		// Network changes reach every screen (BaseActivity.onNetworkStateChanged).
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				boolean available = info != null && info.isConnected();
				// Not connected gives NONE, connected Wi-Fi gives WIFI, and any other connected
				// type counts as MOBILE.
				NetworkStateEvent.NetWorkType type = !available ? NetworkStateEvent.NetWorkType.NONE
						: info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStateEvent.NetWorkType.WIFI
						: NetworkStateEvent.NetWorkType.MOBILE;
				sendEvent(new NetworkStateEvent(EventScope.any, available, type));
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}


	static BaseApplication getApp() {
		return app;
	}

	/**
	 * 不属于任何页面的发送者,如后台任务
	 */
	public static MessageSender getDefaultMessageSender() {
		return app;
	}

	public static boolean containsMessageHandListener(String name) {
		for (TtListener l : app.listeners) {
			if (l.getClass().getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public void registerTtListener(TtListener listener) {
		// The duplicate check uses equals, so one object is added once while several instances of
		// one class are all kept.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterTtListener(TtListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void sendEvent(final AppEvent event) {
		if (event == null || event.getTo() == null) {
			return;
		}
		eventExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (TtListener l : listeners) {
					// An exception from one listener is printed, and the loop goes on to the rest.
					if (event.getTo().contains(l.getClass().getName())) {
						try {
							l.executeEvent(event);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	public void sendMessage(DoWhatMessage msg) {
		sendMessageDelayed(msg, 0);
	}

	public void sendMessageDelayed(DoWhatMessage msg, long delay) {
		pending.add(msg);
		// The DoWhatMessage becomes the Message obj, which removeMessages later matches by
		// identity together with what; delay is in milliseconds.
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(msg.getWhat(), msg), delay);
	}

	/**
	 * 只删除from发出的what消息,其他发送者的同号消息保留
	 */
	public void removeMessage(EventScope from, int what) {
		for (DoWhatMessage m : pending) {
			// A null sender matches only messages sent with no source, never every message.
			if (m.getWhat() == what && (from == null ? m.getFrom() == null : from.equals(m.getFrom()))) {
				uiHandler.removeMessages(what, m);
				pending.remove(m);
			}
		}
	}

	public void checkRunOnUI() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("not on the UI thread");
		}
	}

	public void postRunOnUi(UITask task) {
		uiHandler.post(task);
	}

	/**
	 * 收集应用版本与设备信息
	 */
	public static Map<String, String> collectDeviceInfo(Context ctx) {
		Map<String, String> info = new HashMap<String, String>();
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			info.put("versionName", String.valueOf(pi.versionName));
			info.put("versionCode", String.valueOf(pi.versionCode));
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Field field : Build.class.getDeclaredFields()) {
			try {
				field.setAccessible(true);
				info.put(field.getName(), String.valueOf(field.get(null)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}
}
