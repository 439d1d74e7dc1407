/*
 * Names an event's source or target by one URI string; equals, hashCode and toString all use only
 * that string.
 */
package com.core.sdk.core;

import java.io.Serializable;

/**
 * 事件源/目标:以接收者的类名标识;any表示所有接收者
 */
public class EventScope implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final EventScope any = new EventScope("*");

	private final String uri;

	public EventScope(String uri) {
		this.uri = uri;
	}

	public static EventScope valueOf(String uri) {
		return new EventScope(uri);
	}

	public String getUri() {
		return uri;
	}

	/**
	 * 该范围是否包含名为name的接收者
	 */
	public boolean contains(String name) {
		// The wildcard "*" matches every name; otherwise only an exact, case-sensitive match
		// counts, so scope "a.B" contains "a.B" but not "a.b".
		return any.uri.equals(uri) || uri.equals(name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EventScope && ((EventScope) o).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri;
	}
}
