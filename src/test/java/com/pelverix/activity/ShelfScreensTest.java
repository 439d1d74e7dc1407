package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.core.sdk.core.BaseApplication;
import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.task.AddBookTask;
import com.pelverix.task.BookSortTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BookOpenAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The shelf of the main screen as a user keeps it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShelfScreensTest extends ScreenServer {

    /** The shelf's jobs: the main screen started with books, and the shelf's list. */
    private final ShelfJobsScreensTest jobs = new ShelfJobsScreensTest();

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /** The main screen on its shelf, once the shelf shows the text. */
    private static ActivityController<MainActivity> shelfShowing(String text) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main.get(), text) != null));
        return main;
    }

    /**
     * Takes the next main looper step of the shelf's sort (the BookSortTask that the shelf, its
     * this$0, starts; roboguice's task posts each step as a Task$6 runnable whose this$0 is the
     * task's runner) out of the queue, and answers what posts it again, or null while none is
     * queued.
     */
    private static Runnable heldSortStep(BookShelfFragment shelf) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                Runnable step = m.getCallback();
                if (step != null && step.getClass().getName().equals("roboguice.util.SafeAsyncTask$Task$6")) {
                    Object task = ReflectionHelpers.getField(ReflectionHelpers.getField(step, "this$0"), "parent");
                    if (!(task instanceof BookSortTask) || ReflectionHelpers.getField(task, "this$0") != shelf) {
                        continue;
                    }
                    Handler handler = m.getTarget();
                    handler.removeCallbacks(step);
                    return () -> handler.post(step);
                }
            }
        }
        return null;
    }

    /** The shelf's texts, laid out whole. */
    private static String shelf(ActivityController<MainActivity> main) {
        return laidOutTexts(main.get().findViewById(R.id.fg_book_shelf_frame_layout));
    }

    /**
     * The book tapped on the shelf, its reader left with the back key: the main screen shows again.
     * The main looper runs one task at a time from the tap until the reader is started and the
     * shelf's load has read the books and begun to sort them; that sort's next step is then held
     * out of the looper's queue until the reader has opened the book and its events have been
     * handled, so the shelf's load still runs while the reader saves the book.
     */
    private static void openAndLeave(ActivityController<MainActivity> main, String text) throws Exception {
        BookShelfFragment shelf = (BookShelfFragment) main.get().getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        LocalReadingScreensTest.shelfRow(main.get(), text).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Runnable sort = null;
        for (int i = 0; i < 100000 && (sort == null || shadowOf(main.get()).peekNextStartedActivity() == null); i++) {
            if (looper.isIdle()) {
                Thread.sleep(1);
            }
            if (sort == null) {
                sort = heldSortStep(shelf);
            }
            looper.runOneTask();
        }
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                ReaderSettingsScreensTest.copy(MainScreensTest.next(main.get()))).setup();
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        // The app's events, the reader's reload of the shelf among them, are handled first.
        ((ExecutorService) ReflectionHelpers.getStaticField(BaseApplication.class, "eventExecutor")).submit(() -> { }).get();
        sort.run();
        main.pause().stop();
        reader.get().onBackPressed();
        reader.pause();
        main.restart().start().resume();
        reader.stop().destroy();
        MainScreensTest.idle(3000);
    }

    /**
     * A UMD book imported under its file's name shows, once first opened and left, the title and
     * author that its file holds on the shelf it was opened from (the shelf kept fog and 匿名 until
     * the app started again).
     */
    @Test
    public void aUmdBookOpenedOnceShowsItsFilesTitleAndAuthorOnTheShelf() throws Exception {
        UmdReadingScreensTest.importedThroughTheFileBrowser(UmdReadingScreensTest.umd("fog.umd"));
        ActivityController<MainActivity> main = shelfShowing("fog");
        openAndLeave(main, "fog");
        assertTrue(shelf(main), MainScreensTest.waitFor(() -> shelf(main).contains("|雾港纪事|最近阅读|林岚|")));
    }

    /**
     * A shelf book read half-way on another device shows, once 我的云书架 has synced, 已读:50.0% on
     * the shelf the user comes back to (it showed 0.0% there until the app started again, though
     * the book opened at the other device's place).
     */
    @Test
    public void theCloudShelfsSyncShowsAnotherDevicesReadingOnTheShelf() throws Exception {
        jobs.backend = backend;
        jobs.cloudShelfSyncedWithAnotherDevice();
        assertTrue(laidOutTexts(jobs.books), MainScreensTest.waitFor(() -> laidOutTexts(jobs.books).contains("|铁甲少年|韩山|已读:50.0%|")));
    }

    /**
     * A book tapped on the shelf while the cover of the book just left still closes opens one
     * reader (it opened two, the close's end taken for the open's).
     */
    @Test
    public void aBookTappedWhileTheLastOneClosesOpensOneReader() throws Exception {
        new AddBookTask(RuntimeEnvironment.getApplication(), "1007", true).call();
        new AddBookTask(RuntimeEnvironment.getApplication(), "1009", true).call();
        ActivityController<MainActivity> main = shelfShowing("刀客传");
        LocalReadingScreensTest.shelfRow(main.get(), "海边的书店").performClick();
        assertTrue(MainScreensTest.waitFor(() -> shadowOf(main.get()).getNextStartedActivity() != null));
        // back on the shelf, the clock moves a frame at a time till the close, then the tap's open, has begun
        ShadowChoreographer.setPaused(true);
        main.pause().stop().restart().start().resume();
        BookOpenAnimator cover = ReflectionHelpers.getField(main.get().getSupportFragmentManager()
                .findFragmentByTag(BookShelfFragment.class.getSimpleName()), "openBookAnimHelper");
        for (int i = 0; i < 100 && !cover.isNotOpening(); i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        LocalReadingScreensTest.shelfRow(main.get(), "刀客传").performClick();
        for (int i = 0; i < 100 && cover.isNotOpening(); i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        MainScreensTest.idle(3000);
        ShadowChoreographer.setPaused(false);
        int readers = 0;
        while (shadowOf(main.get()).peekNextStartedActivity() != null) {
            readers += MainScreensTest.next(main.get()).getComponent().getClassName().equals(BookReadingActivityNew.class.getName()) ? 1 : 0;
        }
        assertEquals(1, readers);
    }
}
