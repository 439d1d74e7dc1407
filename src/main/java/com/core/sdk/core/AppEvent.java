/*
 * Carries one in-app event: the target scope that picks its receivers, an optional source scope,
 * an int code, a data object and string-keyed extras, all set through plain accessors.
 */
package com.core.sdk.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用内事件:由from发往to范围内注册的接收者
 */
public class AppEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private EventScope from;
	private EventScope to;
	/**
	 * Stays 0 when the event is built with a constructor that takes no code.
	 */
	private int what;
	private Object data;
	private HashMap<String, ?> extra;

	public AppEvent(EventScope to) {
		this.to = to;
	}

	public AppEvent(EventScope to, int what) {
		this.to = to;
		this.what = what;
	}

	public AppEvent(EventScope from, EventScope to) {
		this.from = from;
		this.to = to;
	}

	public EventScope getFrom() {
		return from;
	}

	public void setFrom(EventScope from) {
		this.from = from;
	}

	public EventScope getTo() {
		return to;
	}

	public void setTo(EventScope to) {
		this.to = to;
	}

	public int getWhat() {
		return what;
	}

	public void setWhat(int what) {
		this.what = what;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@SuppressWarnings("unchecked")
	public <V> HashMap<String, V> getExtra() {
		return (HashMap<String, V>) extra;
	}

	/**
	 * A map that is not a HashMap is copied into one
	 */
	public void setExtra(Map<String, ?> extra) {
		// A null map stays null and a HashMap is stored by reference, so later changes to it show
		// here; any other Map is copied, which keeps getExtra's cast valid.
		this.extra = extra == null || extra instanceof HashMap ? (HashMap<String, ?>) extra : new HashMap<String, Object>(extra);
	}
}
