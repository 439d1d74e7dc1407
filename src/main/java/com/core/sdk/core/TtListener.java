package com.core.sdk.core;

import android.os.Message;

/**
 * 在BaseApplication中注册的事件与消息接收者;以其类名作为事件范围
 */
public interface TtListener {
	/** 在事件线程上调用 */
	void executeEvent(AppEvent event);

	/** 在主线程上调用 */
	void executeMessage(Message msg);
}
