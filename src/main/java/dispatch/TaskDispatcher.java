/*
 * Holds a FIFO of waiting tasks and one current task, both guarded by the queue's lock. Adding or
 * completing a task calls next, which starts the head only when no task is current.
 */
package dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * 弹窗任务调度：按加入顺序在主线程依次运行 ScheduledTask，前一个 complete() 后才运行下一个，
 * 以免几个弹窗同时出现。
 */
public class TaskDispatcher {

	private static final TaskDispatcher instance = new TaskDispatcher();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final LinkedList<ScheduledTask> queue = new LinkedList<ScheduledTask>();

	private ScheduledTask current = null;

	public static TaskDispatcher getInstance() {
		return instance;
	}

	public void addListener(ScheduledTask task) {
		synchronized (queue) {
			// Finished, running or already waiting tasks are ignored, so one task is never queued
			// twice.
			if (task == null || task.isCompleted() || task == current || queue.contains(task)) {
				return;
			}
			queue.add(task);
		}
		next();
	}

	void onTaskCompleted(ScheduledTask task) {
		synchronized (queue) {
			// A task completed before its turn just leaves the queue; the current task keeps
			// running.
			queue.remove(task);
			if (task != current) {
				return;
			}
			current = null;
		}
		next();
	}

	private void next() {
		final ScheduledTask task;
		synchronized (queue) {
			if (current != null || queue.isEmpty()) {
				return;
			}
			task = queue.removeFirst();
			current = task;
		}
		// Posted after the lock is released, so run happens later on the main looper and never
		// inside the caller's stack.
		handler.post(task);
	}
}
