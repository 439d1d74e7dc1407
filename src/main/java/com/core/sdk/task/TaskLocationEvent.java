/*
 * AppEvent addressing one task by id with a bit mask of operations; for this base type TaskService
 * acts only on OP_CANCEL, since creating, watching and starting need a TaskRequest.
 */
package com.core.sdk.task;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;

/**
 * 对TaskService中某个任务的操作;operatorFlags见TaskService的OP_常量
 */
public class TaskLocationEvent extends AppEvent {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private int operatorFlags;

	public TaskLocationEvent(EventScope to) {
		super(to);
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getOperatorFlags() {
		return operatorFlags;
	}

	public void setOperatorFlags(int operatorFlags) {
		this.operatorFlags = operatorFlags;
	}
}
