/*
 * Adds what TaskService needs to build and run a task: the Task class it instantiates with
 * newInstance, a name, flags such as FLAG_POLL, parameters and a retry count, all of which
 * Task.init copies. The new task's id is the inherited taskId.
 */
package com.core.sdk.task;

import com.core.sdk.core.EventScope;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 请求TaskService创建并执行一个任务
 */
public class TaskRequest extends TaskLocationEvent {
	private static final long serialVersionUID = 1L;

	private String taskName;
	private Class<? extends Task> clazz;
	private int taskFlags;
	private HashMap<String, Serializable> params;
	private int maxRetryCount;
	/**
	 * Transient, so a deserialized request has a null watcher and OP_WATCH then attaches nothing.
	 */
	private transient TaskBase<?> watcher;

	public TaskRequest(EventScope to) {
		super(to);
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Class<? extends Task> getClazz() {
		return clazz;
	}

	public void setClazz(Class<? extends Task> clazz) {
		this.clazz = clazz;
	}

	public int getTaskFlags() {
		return taskFlags;
	}

	public void setTaskFlags(int taskFlags) {
		this.taskFlags = taskFlags;
	}

	public HashMap<String, Serializable> getParams() {
		return params;
	}

	public void setParams(HashMap<String, Serializable> params) {
		this.params = params;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	public TaskBase<?> getWatcher() {
		return watcher;
	}

	public void setWatcher(TaskBase<?> watcher) {
		this.watcher = watcher;
	}
}
