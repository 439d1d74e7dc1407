/*
 * Marker subtype of TaskBase with no added methods.
 */
package com.core.sdk.task;

public interface TaskWatcher<T> extends TaskBase<T> {
}
