package com.core.sdk.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一次性后台任务:doInBackground在线程池中运行,onSuccess/onException/onFinally回到主线程
 */
public abstract class BackgroundTask<T> {

	private static final Handler taskHandler = new Handler(Looper.getMainLooper());

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * 主线程的Handler
	 */
	public static Handler getTaskHandler() {
		return taskHandler;
	}

	protected abstract T doInBackground() throws Exception;

	protected void onSuccess(T result) {
	}

	protected void onException(Exception e) {
		e.printStackTrace();
	}

	protected void onFinally() {
	}

	public final void execute() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				Exception error = null;
				try {
					result = doInBackground();
				} catch (Exception e) {
					error = e;
				}
				final T res = result;
				final Exception err = error;
				taskHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (err == null) {
								onSuccess(res);
							} else {
								onException(err);
							}
						} finally {
							onFinally();
						}
					}
				});
			}
		});
	}
}
