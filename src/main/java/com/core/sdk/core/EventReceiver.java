/*
 * Marker interface extending TtListener without adding methods.
 */
package com.core.sdk.core;

public interface EventReceiver extends TtListener {
}
