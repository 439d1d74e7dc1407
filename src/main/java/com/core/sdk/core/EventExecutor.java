/*
 * Marker interface that adds nothing to TtListener's two callbacks.
 */
package com.core.sdk.core;

public interface EventExecutor extends TtListener {
}
