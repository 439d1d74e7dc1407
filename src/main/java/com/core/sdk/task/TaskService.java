/*
 * Executes tasks on request: executeEvent reads a TaskLocationEvent's operation bits and, in that
 * order, creates the task, attaches a watcher, submits it to a three-thread pool, and cancels it.
 * Only FLAG_POLL tasks are kept, in per-TaskType maps while they run, so only they can be
 * addressed by id in later events. Creation, status, progress, result, error and cancellation
 * reach watchers on the main thread through post.
 */
package com.core.sdk.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.TtListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 接收发往LOCATION的TaskRequest/TaskLocationEvent,在线程池中执行任务,
 * 并在主线程上把创建、进度、状态、结果和错误交给观察者
 */
public class TaskService implements TtListener {

	public static final EventScope LOCATION = new EventScope(TaskService.class.getName());

	/** operatorFlags:创建任务 */
	public static final int OP_CREATE = 0x2;
	/** operatorFlags:开始执行 */
	public static final int OP_START = 0x4;
	/** operatorFlags:取消任务 */
	public static final int OP_CANCEL = 0x8;
	/** operatorFlags:把请求中的观察者挂到任务上 */
	public static final int OP_WATCH = 0x10;
	/** taskFlags:任务执行期间放在按类型分组的任务表中 */
	public static final int FLAG_POLL = 0x10;

	private static final int CORE_POOL_SIZE = 3;

	private static final ExecutorService taskExecutor = Executors.newFixedThreadPool(CORE_POOL_SIZE);

	private static final ExecutorService executorA = Executors.newFixedThreadPool(CORE_POOL_SIZE);

	private static final Map<TaskType, ConcurrentHashMap<String, Task>> pollTaskMaps = new ConcurrentHashMap<TaskType, ConcurrentHashMap<String, Task>>();

	private static final List<TaskBase<?>> watchers = new CopyOnWriteArrayList<TaskBase<?>>();

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static ExecutorService getExecutorA() {
		return executorA;
	}

	public static int getCorePoolSize() {
		return CORE_POOL_SIZE;
	}

	public static ConcurrentHashMap<String, Task> getPollTaskMap(TaskType type) {
		ConcurrentHashMap<String, Task> map = pollTaskMaps.get(type);
		if (map == null) {
			map = new ConcurrentHashMap<String, Task>();
			pollTaskMaps.put(type, map);
		}
		return map;
	}

	public static boolean isExistsFromPollTaskMap(String taskId) {
		return findPollTask(taskId) != null;
	}

	private static Task findPollTask(String taskId) {
		if (taskId == null) {
			return null;
		}
		for (ConcurrentHashMap<String, Task> map : pollTaskMaps.values()) {
			Task t = map.get(taskId);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * 注册观察者:收到同类型任务的创建,以及getTaskIdList中任务的其余回调;host为观察者所在的页面
	 */
	public static void addWatcher(Object host, TaskBase<?> watcher) {
		if (!watchers.contains(watcher)) {
			watchers.add(watcher);
		}
	}

	public static void removeWatcher(TaskBase<?> watcher) {
		watchers.remove(watcher);
		for (ConcurrentHashMap<String, Task> map : pollTaskMaps.values()) {
			for (Task t : map.values()) {
				t.watchers.remove(watcher);
			}
		}
	}

	@Override
	public void executeEvent(AppEvent event) {
		if (!(event instanceof TaskLocationEvent)) {
			return;
		}
		TaskLocationEvent ev = (TaskLocationEvent) event;
		int op = ev.getOperatorFlags();
		// The lookup precedes creation, so OP_CREATE with an id already in a poll map reuses that
		// task instead of building a second one.
		Task task = findPollTask(ev.getTaskId());
		if (event instanceof TaskRequest) {
			TaskRequest request = (TaskRequest) event;
			// Example: flags OP_CREATE | OP_WATCH | OP_START, that is 0x16, create the task,
			// attach the request's watcher and submit it in one event.
			if (task == null && (op & OP_CREATE) != 0) {
				task = create(request);
			}
			if (task != null && (op & OP_WATCH) != 0 && request.getWatcher() != null
					&& !task.watchers.contains(request.getWatcher())) {
				task.watchers.add(request.getWatcher());
			}
			// future stays null until start, so a repeated OP_START is ignored; the poll flag
			// comes from this request, not from the one that created the task.
			if (task != null && (op & OP_START) != 0 && task.future == null) {
				start(task, (request.getTaskFlags() & FLAG_POLL) != 0);
			}
		}
		// Checked last, so a request with both OP_START and OP_CANCEL submits the task and then
		// cancels it.
		if (task != null && (op & OP_CANCEL) != 0) {
			cancel(task);
		}
	}

	@Override
	public void executeMessage(Message msg) {
	}

	/**
	 * Failure to instantiate, including a null class, is printed and yields null, which leaves
	 * executeEvent nothing to watch, start or cancel.
	 */
	private static Task create(TaskRequest request) {
		final Task task;
		try {
			task = request.getClazz().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		task.init(request);
		if ((request.getTaskFlags() & FLAG_POLL) != 0) {
			getPollTaskMap(task.getTaskType()).put(task.getId(), task);
		}
		// created is true here, so every registered watcher of the same TaskType gets onCreated,
		// even when the id is not in its list.
		post(task, new Callback() {
			@Override
			void call(TaskBase<Object> w) {
				w.onCreated(task);
			}
		}, true);
		return task;
	}

	private static void start(final Task task, final boolean poll) {
		task.future = taskExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// Sharing the task's lock with cancel means a task cancelled while queued never
				// runs.
				synchronized (task) {
					if (task.getStatus() == Task.Status.CANCELED) {
						return;
					}
					changeStatus(task, Task.Status.RUNNING);
				}
				Object result = null;
				Exception error = null;
				// Up to maxRetryCount + 1 attempts: with 2, three failures leave the last
				// exception as error, and a cancel seen after a failure stops retrying early.
				for (int i = 0; i <= task.getMaxRetryCount(); i++) {
					try {
						result = task.doInBackground();
						error = null;
						break;
					} catch (Exception e) {
						error = e;
						if (task.getStatus() == Task.Status.CANCELED) {
							break;
						}
					}
				}
				if (poll) {
					getPollTaskMap(task.getTaskType()).remove(task.getId());
				}
				final Object res = result;
				final Exception err = error;
				// If cancel got the lock first, it reports the cancellation itself, so this path
				// sends no status or result.
				synchronized (task) {
					if (task.getStatus() == Task.Status.CANCELED) {
						return;
					}
					changeStatus(task, err == null ? Task.Status.FINISHED : Task.Status.ERROR_STOPED);
				}
				post(task, new Callback() {
					@Override
					void call(TaskBase<Object> w) {
						if (err == null) {
							w.onSuccess(task.getId(), res);
						} else {
							w.onError(task.getId(), err);
						}
					}
				}, false);
			}
		});
	}

	private static void cancel(final Task task) {
		synchronized (task) {
			if (task.getStatus() == Task.Status.FINISHED || task.getStatus() == Task.Status.ERROR_STOPED
					|| task.getStatus() == Task.Status.CANCELED) {
				return;
			}
			changeStatus(task, Task.Status.CANCELED);
		}
		// future is null for a task never started; if interruption makes doInBackground throw, the
		// retry loop stops because the status is already CANCELED.
		if (task.future != null) {
			task.future.cancel(true);
		}
		getPollTaskMap(task.getTaskType()).remove(task.getId());
		post(task, new Callback() {
			@Override
			void call(TaskBase<Object> w) {
				w.onCanceled(task.getId());
			}
		}, false);
	}

	private static void changeStatus(final Task task, final Task.Status newStatus) {
		final Task.Status old = task.changeStatus(newStatus);
		post(task, new Callback() {
			@Override
			void call(TaskBase<Object> w) {
				w.onStatusChanged(task.getId(), task, newStatus, old);
			}
		}, false);
	}

	static void notifyProgress(final Task task, final Task.Progress progress) {
		post(task, new Callback() {
			@Override
			void call(TaskBase<Object> w) {
				w.onProgressUpdate(task.getId(), progress);
			}
		}, false);
	}

	private abstract static class Callback {
		abstract void call(TaskBase<Object> watcher);
	}

	/**
	 * 在主线程上回调任务自己的观察者和关注它的已注册观察者;created时已注册的同类型观察者都会收到
	 */
	@SuppressWarnings("unchecked")
	private static void post(final Task task, final Callback callback, final boolean created) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The task's own watchers are included regardless of type or id list; a global
				// watcher joins only if its TaskType matches and either created is true or its id
				// list holds this task's id.
				List<TaskBase<?>> targets = new java.util.ArrayList<TaskBase<?>>(task.watchers);
				for (TaskBase<?> w : watchers) {
					if (targets.contains(w) || w.getTaskType() != task.getTaskType()) {
						continue;
					}
					List<String> ids = w.getTaskIdList();
					if (created || (ids != null && ids.contains(task.getId()))) {
						targets.add(w);
					}
				}
				for (TaskBase<?> w : targets) {
					// A disabled watcher goes to removeWatcher instead of being called, and each
					// call has its own try so one throwing watcher does not stop the rest.
					if (w.isDisabled()) {
						removeWatcher(w);
						continue;
					}
					try {
						callback.call((TaskBase<Object>) w);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
