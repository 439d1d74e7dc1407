/*
 * Runs doInBackground once on a shared cached thread pool, then posts a single Runnable to the
 * main looper that calls onSuccess or onException, then onFinally. execute calls onPreExecute on
 * the caller's thread before submitting. cancel sets a flag the posted Runnable checks, so a
 * cancel before delivery suppresses all three callbacks.
 */
package com.core.sdk.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 一次性后台任务:doInBackground在线程池中运行,onSuccess/onException/onFinally回到主线程
 */
public abstract class BackgroundTask<T> {

	private static final Handler taskHandler = new Handler(Looper.getMainLooper());

	/**
	 * A cached pool reuses idle threads or creates new ones, so a submitted task starts at once.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private Future<?> future = null;

	private volatile boolean cancelled = false;

	private volatile boolean finished = false;

	private int priority = 0;

	/**
	 * 主线程的Handler
	 */
	public static Handler getTaskHandler() {
		return taskHandler;
	}

	protected abstract T doInBackground() throws Exception;

	/**
	 * 参数是Object，子类可以用onSuccess(Object)覆盖
	 */
	protected void onSuccess(Object result) {
	}

	protected void onException(Exception e) {
		e.printStackTrace();
	}

	protected void onFinally() {
	}

	/**
	 * 在调用execute的线程上、后台工作开始之前调用
	 */
	protected void onPreExecute() {
	}

	/**
	 * 尚未结束、也未取消时可以取消
	 */
	public boolean isCanCancel() {
		return !finished && !cancelled;
	}

	/**
	 * 取消后不再回调onSuccess/onException/onFinally
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (future != null) {
			future.cancel(mayInterruptIfRunning);
		}
	}

	/**
	 * 线程池不排队，任务提交后立即开始，所以优先级只是记录下来
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public final void execute() {
		onPreExecute();
		future = executor.submit(new Runnable() {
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
						// finished is set even when cancelled, so isCanCancel turns false after
						// delivery either way; the finally makes onFinally follow onSuccess or
						// onException even when those throw.
						finished = true;
						if (cancelled) {
							return;
						}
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
