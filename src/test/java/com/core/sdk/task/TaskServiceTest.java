/*
 * Runs EchoTask through TaskService: a TaskRequest is sent as an event on the default message
 * sender, and a Watcher collects the callbacks. A further case runs two BackgroundTask subclasses
 * directly. Each case runs the main looper in a loop until the watcher reports done. It then
 * checks that every callback ran on the main thread, and that a result or an error came back,
 * never both.
 */
package com.core.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.core.sdk.core.BaseApplication;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tasks run off the main thread; their results and failures come back on it. */
@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {

	public static class EchoTask extends Task {
		@Override
		protected Object doInBackground() throws Exception {
			if (getParams().containsKey("fail")) {
				throw new IOException("offline");
			}
			return Thread.currentThread().getName();
		}
	}

	static class Watcher implements TaskBase<Object> {
		Object result;
		Throwable error;
		boolean done;
		/**
		 * Starts true and is ANDed in each recording callback, so a single call off the main
		 * thread leaves it false for good.
		 */
		boolean onMain = true;

		private void record() {
			onMain &= Looper.myLooper() == Looper.getMainLooper();
			done = true;
		}

		public void onCreated(Task task) {
		}

		public void onSuccess(String taskId, Object r) {
			result = r;
			record();
		}

		public void onError(String taskId, Throwable t) {
			error = t;
			record();
		}

		public void onProgressUpdate(String taskId, Task.Progress progress) {
		}

		public void onCanceled(String taskId) {
		}

		public void onStatusChanged(String taskId, Task task, Task.Status n, Task.Status o) {
		}

		public List<String> getTaskIdList() {
			return new ArrayList<String>();
		}

		public TaskType getTaskType() {
			return TaskType.download;
		}

		public int getType() {
			return 0;
		}

		public boolean isDisabled() {
			return false;
		}
	}

	/**
	 * At most 500 rounds of a 10 ms sleep and a looper idle, about five seconds. It returns
	 * quietly on timeout, and the callers' assertions on done report the failure.
	 */
	static void idleUntil(Watcher w) throws InterruptedException {
		for (int i = 0; i < 500 && !w.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Watcher run(String id, boolean fail) throws Exception {
		Watcher w = new Watcher();
		TaskRequest request = new TaskRequest(TaskService.LOCATION);
		request.setTaskId(id);
		request.setClazz(EchoTask.class);
		// One request creates, starts and watches the task.
		request.setOperatorFlags(TaskService.OP_CREATE | TaskService.OP_START | TaskService.OP_WATCH);
		request.setWatcher(w);
		if (fail) {
			HashMap<String, Serializable> params = new HashMap<String, Serializable>();
			// Only the key matters, since EchoTask checks it with containsKey; the value true is
			// not read.
			params.put("fail", true);
			request.setParams(params);
		}
		BaseApplication.getDefaultMessageSender().sendEvent(request);
		idleUntil(w);
		return w;
	}

	@Test
	public void resultOfABackgroundTaskComesBackOnTheMainThread() throws Exception {
		Watcher w = run("t-ok", false);
		assertTrue(w.done && w.onMain);
		assertNull(w.error);
		// The result is the worker thread's name, which must differ from the main thread's name.
		assertFalse(Looper.getMainLooper().getThread().getName().equals(w.result));
	}

	@Test
	public void failureComesBackOnTheMainThreadInsteadOfAResult() throws Exception {
		Watcher w = run("t-fail", true);
		assertTrue(w.done && w.onMain);
		assertEquals("offline", w.error.getMessage());
		assertNull(w.result);
	}

	@Test
	public void backgroundTaskHandsResultAndFailureToTheMainThread() throws Exception {
		final List<String> seen = new ArrayList<String>();
		final Watcher w = new Watcher();
		class Job extends BackgroundTask<String> {
			final boolean fail;

			Job(boolean fail) {
				this.fail = fail;
			}

			@Override
			protected String doInBackground() throws Exception {
				if (fail) {
					throw new IOException("offline");
				}
				return "ok";
			}

			@Override
			protected void onSuccess(Object result) {
				seen.add((String) result);
			}

			@Override
			protected void onException(Exception e) {
				seen.add(e.getMessage());
			}

			@Override
			protected void onFinally() {
				w.onMain &= Looper.myLooper() == Looper.getMainLooper();
				// Recomputed on every onFinally, done becomes true once seen holds both jobs'
				// entries, and that ends idleUntil.
				w.done = seen.size() == 2;
			}
		}
		new Job(false).execute();
		new Job(true).execute();
		idleUntil(w);
		// seen.toString() is the failure message, so a failed run shows which callbacks arrived.
		assertTrue(seen.toString(), w.done && w.onMain && seen.contains("ok") && seen.contains("offline"));
	}
}
