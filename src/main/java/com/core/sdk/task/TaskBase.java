/*
 * Observer of a task's creation, progress, status, result, error and cancellation; TaskService
 * matches registered watchers to a task through getTaskType and getTaskIdList, and unregisters one
 * instead of calling it once isDisabled returns true.
 */
package com.core.sdk.task;

import java.util.List;

/**
 * 任务观察者;回调都在主线程上
 */
public interface TaskBase<T> {

	void onCreated(Task task);

	void onSuccess(String taskId, T result);

	void onError(String taskId, Throwable throwable);

	void onProgressUpdate(String taskId, Task.Progress progress);

	void onCanceled(String taskId);

	void onStatusChanged(String taskId, Task task, Task.Status newStatus, Task.Status oldStatus);

	/** 关注的任务id,TaskService.addWatcher注册的观察者只收到这些任务的结果 */
	List<String> getTaskIdList();

	TaskType getTaskType();

	int getType();

	/** 为true时不再回调并移除 */
	boolean isDisabled();

	/** 观察者给某个地址的任务key;不按地址区分任务时为null */
	default String getKeyForUrl(String url) {
		return null;
	}

	/** 观察者的标签;没有时为null */
	default String getWatcherTag() {
		return null;
	}
}
