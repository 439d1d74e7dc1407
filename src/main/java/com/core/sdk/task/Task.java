/*
 * Base for units of work that TaskService instantiates by reflection, fills from a TaskRequest
 * through init, and runs on its pool. Status, progress and the per-task watcher list are volatile
 * or copy-on-write because worker threads write them while the main thread reads them. setProgress
 * stores a value and asks TaskService to post it to watchers.
 */
package com.core.sdk.task;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.MessageSender;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * 由TaskService在后台线程上执行的任务
 */
public abstract class Task {

	public enum Status {
		PENDING, RUNNING, FINISHED, CANCELED, ERROR_STOPED
	}

	public static class Progress implements Serializable {
		private static final long serialVersionUID = 1L;
		private int current;
		private int total;
		private int scale;
		private String logMsg;
		private String taskId;
		private TaskType taskType;

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public void setTaskType(TaskType taskType) {
			this.taskType = taskType;
		}

		public int getCurrent() {
			return current;
		}

		public void setCurrent(int current) {
			this.current = current;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public int getScale() {
			return scale;
		}

		public void setScale(int scale) {
			this.scale = scale;
		}

		public String getLogMsg() {
			return logMsg;
		}

		public void setLogMsg(String logMsg) {
			this.logMsg = logMsg;
		}
	}

	private String id;
	private String name;
	/**
	 * Starts as an empty map, and init replaces it only with a non-null request map, so getParams
	 * never returns null.
	 */
	private HashMap<String, Serializable> params = new HashMap<String, Serializable>();
	private int maxRetryCount;
	private volatile Status status = Status.PENDING;
	private volatile Progress progress;
	final List<TaskBase<?>> watchers = new CopyOnWriteArrayList<TaskBase<?>>();
	/**
	 * Set by TaskService.start at submission; while it is non-null, a later OP_START does not
	 * submit the task again, and cancel uses it to interrupt the work.
	 */
	volatile Future<?> future;

	protected abstract Object doInBackground() throws Exception;

	public TaskType getTaskType() {
		return TaskType.download;
	}

	/**
	 * 任务附带的对象,由子类给出,供界面显示
	 */
	public Object getExtraInfo() {
		return null;
	}

	/**
	 * 任务发出事件所用的发送者
	 */
	protected MessageSender getSender() {
		return BaseApplication.getDefaultMessageSender();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public HashMap<String, Serializable> getParams() {
		return params;
	}

	public Status getStatus() {
		return status;
	}

	public Progress getProgress() {
		return progress;
	}

	/**
	 * 更新进度并通知观察者
	 */
	protected final void setProgress(Progress progress) {
		this.progress = progress;
		TaskService.notifyProgress(this, progress);
	}

	void init(TaskRequest request) {
		this.id = request.getTaskId();
		this.name = request.getTaskName();
		if (request.getParams() != null) {
			this.params = request.getParams();
		}
		this.maxRetryCount = request.getMaxRetryCount();
	}

	int getMaxRetryCount() {
		return maxRetryCount;
	}

	/**
	 * Unlocked swap; TaskService's calls to it all sit inside synchronized(task), and the returned
	 * old status goes into the onStatusChanged notification.
	 */
	Status changeStatus(Status newStatus) {
		Status old = status;
		status = newStatus;
		return old;
	}
}
