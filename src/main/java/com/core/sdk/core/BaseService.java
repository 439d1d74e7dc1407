/*
 * Background service base that registers as a TtListener for its lifetime, forwards events to
 * doExecuteEvent and runs doExecuteDoWhat work in submit order on its own single thread. onBind
 * returns null, so it can be started but not bound. Events it sends are stamped with its
 * class-name scope.
 */
package com.core.sdk.core;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.service.RoboService;

/**
 * 后台服务基类:注册为事件接收者,事件和DoWhat消息在后台线程上处理
 */
public abstract class BaseService extends RoboService implements TtListener, MessageSender {

	protected final String tag = getClass().getSimpleName();

	private BaseApplication app;

	/**
	 * One per service and shut down in onDestroy; after that, queued work still runs, but
	 * submitDoWhat is rejected.
	 */
	private final ExecutorService doWhatExecutor = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate() {
		super.onCreate();
		app = (BaseApplication) getApplication();
		app.registerTtListener(this);
		doCreate();
	}

	@Override
	public void onDestroy() {
		// Unregistered first, so no new events arrive while subclasses tear down.
		app.unRegisterTtListener(this);
		doWhatExecutor.shutdown();
		doDestroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void doCreate() {
	}

	protected void doDestroy() {
	}

	@Override
	public final void executeEvent(AppEvent event) {
		// Called on the application's event thread, not the main thread.
		doExecuteEvent(event);
	}

	@Override
	public void executeMessage(Message msg) {
	}

	protected void doExecuteEvent(AppEvent event) {
	}

	/**
	 * 在服务的后台线程上执行doExecuteDoWhat
	 */
	protected final void submitDoWhat(final DoWhatMessage msg) {
		doWhatExecutor.execute(new Runnable() {
			@Override
			public void run() {
				doExecuteDoWhat(msg);
			}
		});
	}

	protected void doExecuteDoWhat(DoWhatMessage msg) {
	}

	/**
	 * 当前服务的事件源
	 */
	protected final EventScope getLocation() {
		return new EventScope(this.getClass().getName());
	}

	/**
	 * 根据类获取事件源
	 */
	public static final EventScope findLocation(Class<?> clazz) {
		return new EventScope(clazz.getName());
	}

	@Override
	public void sendEvent(AppEvent event) {
		if (event.getFrom() == null) {
			event.setFrom(new EventScope(getClass().getName()));
		}
		app.sendEvent(event);
	}
}
