/*
 * Task kinds by which poll maps are grouped and watchers matched.
 */
package com.core.sdk.task;

public enum TaskType {
	download, upload
}
