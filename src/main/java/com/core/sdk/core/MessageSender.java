/*
 * One-method interface through which an AppEvent is handed off for delivery.
 */
package com.core.sdk.core;

public interface MessageSender {
	void sendEvent(AppEvent event);
}
