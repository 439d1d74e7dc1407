/*
 * Registers two receivers, whose classes differ only in name, with the application's event hub. It
 * sends events and messages addressed by EventScope values built from those class names. Events
 * are taken with a five-second wait on each receiver's blocking queue, so delivery need not happen
 * inside sendEvent. Messages are checked after the main looper has been run, from a worker thread
 * and with a delay.
 */
package com.core.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's event hub: events reach the receivers of their scope, messages their sender. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

	/**
	 * Records the what value of every event and message it gets. executeMessage also asserts that
	 * it runs on the main looper's thread.
	 */
	static class Receiver implements EventReceiver {
		final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		final LinkedBlockingQueue<Integer> messages = new LinkedBlockingQueue<Integer>();

		@Override
		public void executeEvent(AppEvent event) {
			events.add(event.getWhat());
		}

		@Override
		public void executeMessage(Message msg) {
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
			messages.add(msg.what);
		}
	}

	/**
	 * Shelf and store receivers have no code of their own; only their class names differ, and
	 * scopeOf turns those names into scopes.
	 */
	static class ShelfReceiver extends Receiver {
	}

	static class StoreReceiver extends Receiver {
	}

	/**
	 * The cast needs the Robolectric application to be a BaseApplication. JUnit builds a new
	 * instance for each test, so the receivers and their queues start empty every time.
	 */
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	private final ShelfReceiver shelf = new ShelfReceiver();

	private final StoreReceiver store = new StoreReceiver();

	private static EventScope scopeOf(Class<?> c) {
		// The scope is keyed by the full binary class name, such as
		// com.core.sdk.core.BaseApplicationTest$ShelfReceiver.
		return new EventScope(c.getName());
	}

	@Test
	public void eventReachesOnlyTheReceiversOfItsScope() throws Exception {
		app.registerTtListener(shelf);
		app.registerTtListener(store);
		app.sendEvent(new AppEvent(scopeOf(ShelfReceiver.class), 1));
		// Event 1 is scoped to the shelf receiver and event 2 to any receiver. So shelf sees 1 and
		// then 2, and store sees only 2.
		app.sendEvent(new AppEvent(EventScope.any, 2));
		assertEquals(1, (int) shelf.events.poll(5, TimeUnit.SECONDS));
		assertEquals(2, (int) shelf.events.poll(5, TimeUnit.SECONDS));
		assertEquals(2, (int) store.events.poll(5, TimeUnit.SECONDS));

		// After unregistering, event 3 has no receiver left in its scope and is never queued.
		app.unRegisterTtListener(shelf);
		app.sendEvent(new AppEvent(scopeOf(ShelfReceiver.class), 3));
		app.sendEvent(new AppEvent(scopeOf(StoreReceiver.class), 4));
		assertEquals(4, (int) store.events.poll(5, TimeUnit.SECONDS));
		assertTrue(shelf.events.isEmpty() && store.events.isEmpty());
	}

	@Test
	public void messageGoesBackToItsSenderOnTheMainThread() throws Exception {
		app.registerTtListener(shelf);
		app.registerTtListener(store);
		Thread worker = new Thread() {
			@Override
			public void run() {
				Message m = Message.obtain();
				m.what = 7;
				app.sendMessage(new DoWhatMessage(scopeOf(StoreReceiver.class), m));
			}
		};
		worker.start();
		// join makes sure the message has been posted before the main looper is run. idle then
		// delivers it on the main thread, to the store receiver alone.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(7, (int) store.messages.poll());
		assertNull(shelf.messages.poll());
	}

	@Test
	public void removingAMessageLeavesOtherSendersMessagesOfTheSameWhat() throws Exception {
		app.registerTtListener(shelf);
		app.registerTtListener(store);
		Message fromShelf = Message.obtain();
		fromShelf.what = 9;
		Message fromStore = Message.obtain();
		fromStore.what = 9;
		// Both messages share what 9 and wait 1000 ms. Removal is keyed by scope and what
		// together, so only the shelf receiver's message is taken out.
		app.sendMessageDelayed(new DoWhatMessage(scopeOf(ShelfReceiver.class), fromShelf), 1000);
		app.sendMessageDelayed(new DoWhatMessage(scopeOf(StoreReceiver.class), fromStore), 1000);
		app.removeMessage(scopeOf(ShelfReceiver.class), 9);
		// Moves the looper's clock 2 s ahead, past the 1000 ms delay, so the remaining message is
		// delivered.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

		assertEquals(9, (int) store.messages.poll());
		assertNull(shelf.messages.poll());
	}
}
