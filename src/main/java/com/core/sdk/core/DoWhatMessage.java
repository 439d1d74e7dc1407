/*
 * Pairs an android Message with an EventScope; the int-only constructor takes a pooled Message
 * from Message.obtain, sets its what code and leaves the scope null.
 */
package com.core.sdk.core;

import android.os.Message;

/**
 * 发往from所标识接收者的消息
 */
public class DoWhatMessage {
	private final EventScope from;
	private final Message message;

	public DoWhatMessage(EventScope from, Message message) {
		this.from = from;
		this.message = message;
	}

	public DoWhatMessage(int what) {
		this(null, Message.obtain());
		message.what = what;
	}

	public EventScope getFrom() {
		return from;
	}

	public Message getMessage() {
		return message;
	}

	public int getWhat() {
		return message.what;
	}
}
