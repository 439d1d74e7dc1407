/*
 * Mutable holder pairing a list item's data with a separate state value and an optional listener;
 * notifyStateChanged passes the item itself, the view and the given state codes to that listener.
 */
package com.core.sdk.ui.adapter;

/**
 * 列表中的一项:数据、状态和状态变化的监听
 */
public class AdapterItem<T, S> {
	private T data;
	private S state;
	private OnItemStateChangeListener<T, S> onAdapterItemStateChangeListener;

	public AdapterItem(T data, S state) {
		this.data = data;
		this.state = state;
	}

	public AdapterItem(T data, S state, OnItemStateChangeListener<T, S> listener) {
		// Delegates to the two-argument constructor, then attaches the listener, which may be
		// null.
		this(data, state);
		this.onAdapterItemStateChangeListener = listener;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public S getState() {
		return state;
	}

	public void setState(S state) {
		this.state = state;
	}

	public OnItemStateChangeListener<T, S> getOnAdapterItemStateChangeListener() {
		return onAdapterItemStateChangeListener;
	}

	public void setOnAdapterItemStateChangeListener(OnItemStateChangeListener<T, S> listener) {
		this.onAdapterItemStateChangeListener = listener;
	}

	/**
	 * 把状态的变化交给监听
	 */
	public void notifyStateChanged(android.view.View view, int... stateCodes) {
		// Without a listener the notification is dropped.
		if (onAdapterItemStateChangeListener != null) {
			onAdapterItemStateChangeListener.onStateChanged(this, view, stateCodes);
		}
	}
}
