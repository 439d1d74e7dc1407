/*
 * Base Runnable carrying a Context and an optional data object or Bundle for a subclass's run
 * method to read.
 */
package com.core.sdk.core;

import android.content.Context;
import android.os.Bundle;

/**
 * 投递到主线程执行的任务
 */
public abstract class UITask implements Runnable {
	protected Context context;
	private Object data;
	private Bundle extra;

	/**
	 * context为应用
	 */
	public UITask() {
		this.context = BaseApplication.getApp();
	}

	public UITask(Context context) {
		this.context = context;
	}

	public UITask(Context context, Object data) {
		this.context = context;
		this.data = data;
	}

	public UITask(Context context, Bundle extra) {
		this.context = context;
		// The Bundle is stored both as extra and as the generic data, so getData and getExtra
		// return the same object.
		this.data = extra;
		this.extra = extra;
	}

	public Context getContext() {
		return context;
	}

	public Object getData() {
		return data;
	}

	public Bundle getExtra() {
		return extra;
	}
}
