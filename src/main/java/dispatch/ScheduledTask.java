/*
 * A Runnable whose run shows one dialog and whose complete lets the dispatcher move on.
 */
package dispatch;

/**
 * 一个排队显示的弹窗任务。TaskDispatcher 一次只运行一个任务，
 * 任务显示的弹窗关闭后调用 complete()，下一个任务才会运行。
 */
public abstract class ScheduledTask implements Runnable {

	/**
	 * Volatile, so addListener sees a completion made on another thread.
	 */
	private volatile boolean completed = false;

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * 任务结束（弹窗已关闭）。重复调用只生效一次。
	 */
	public void complete() {
		if (completed) {
			return;
		}
		completed = true;
		TaskDispatcher.getInstance().onTaskCompleted(this);
	}
}
