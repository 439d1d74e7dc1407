package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Reading history and read-aloud, run from the app's start: the reading record (阅读记录) and the
 * reader's read-aloud. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /**
     * The book read in the reader for over a second, as a user reads, closed again: the reading
     * record keeps its time to the second, so two books read within one second tie in its order.
     */
    private static void read(String bookId) throws Exception {
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), bookId)).setup();
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        Thread.sleep(1000);
        reader.get().onBackPressed();
        MainScreensTest.idle(500);
        reader.pause().stop().destroy();
    }

    /** The shelf's 阅读记录, once it shows the text. */
    static MyReadingRecordActivity readingRecordListing(MainActivity main, String text) throws Exception {
        main.findViewById(R.id.fg_book_shelf_reading_record).performClick();
        MyReadingRecordActivity record = Robolectric.buildActivity(MyReadingRecordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = record.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains(text)));
        return record;
    }

    /**
     * Runs the main looper with its clock moving, until the condition holds: a pull's header
     * scrolls by the clock, and posts its next step at once.
     */
    static boolean runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000; i++) {
            if (done.call()) {
                return true;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Thread.sleep(i % 20 == 0 ? 5 : 0);
        }
        return false;
    }

    /** A finger pulls the view down from its top by the distance, in px. */
    static void pullDown(View v, int distance) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 10; y <= distance; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + distance + 20, MotionEvent.ACTION_UP, x, distance, 0));
    }

    /** A book read while the reading record is open shows in it once the list is pulled down. */
    @Test
    public void theReadingRecordPulledDownListsABookReadSinceItOpened() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(idleUntil(() -> MainScreensTest.shelfTitles().contains("星河旅人")));
        read("1001");
        MyReadingRecordActivity record = readingRecordListing(main, "星河旅人");
        read("1002");
        View list = record.findViewById(R.id.act_reading_record_ptr);
        MainScreensTest.idle(300);
        pullDown(list, 600);
        // the book read last comes first
        assertTrue(runUntil(() -> laidOutTexts(list).startsWith("星辰之下|苏晴|")));
    }

    @Test
    public void theReadingRecordClearedStaysEmpty() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(idleUntil(() -> MainScreensTest.shelfTitles().contains("星河旅人")));
        read("1001");
        read("1002");
        View screen = readingRecordListing(main, "星辰之下|苏晴|").getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), laidOutTexts(screen).matches("阅读记录\\|清除\\|.*星辰之下\\|苏晴\\|[-\\d :]+\\|星河旅人\\|林远\\|[-\\d :]+\\|.*"));
        withText(screen, "清除").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("你确定要清空记录吗？|取消|确定|", shownTexts(dialog));
        withText(dialog, "确定").performClick();
        assertTrue(idleUntil(() -> laidOutTexts(screen).matches("阅读记录\\|\\|[^清]*您暂无阅读记录哟~\\|") && !laidOutTexts(screen).contains("林远")));
        View again = readingRecordListing(main, "您暂无阅读记录哟~").getWindow().getDecorView();
        assertFalse(laidOutTexts(again).contains("星河旅人"));
    }

    /** 我的 takes down the progress of a book read on another device: 我的阅读记录 lists it, read then. */
    @Test
    public void aShelfBookReadOnAnotherDeviceIsListedInMyReadingRecord() throws Exception {
        memberWhoReadElsewhere("1003");
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(idleUntil(() -> MainScreensTest.shelfTitles().contains("星辰之下")));
        main.selectTab(3);
        ListView rows = (ListView) main.findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> rows(rows).contains("我的阅读记录") && backend.data.count("/GoodBooks/GetProgressBookByUserID") > 0));
        MainScreensTest.idle(1000);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (shownTexts(rows.getAdapter().getView(i, null, rows)).contains("我的阅读记录")) {
                rows.performItemClick(null, i, i);
            }
        }
        MyReadingRecordActivity record = Robolectric.buildActivity(MyReadingRecordActivity.class, MainScreensTest.next(main)).setup().get();
        View screen = record.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|青山剑客|陈风|01-02 10:00|")));
    }

    /** After 退出朗读 the reader's menu still offers 设置 beside 朗读. */
    @Test
    public void theReadersMenuKeepsItsSettingsAfterReadAloud() throws Exception {
        BookReadingActivityNew reader = readingAloud();
        MainScreensTest.idle(1000);
        reader.findViewById(R.id.layout_reader_yuyin_exit).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        MainScreensTest.idle(500);
        String menu = shownTexts(reader.findViewById(R.id.layout_reader_bottom_menu_root));
        assertTrue(menu, menu.contains("|目录|设置|朗读|评论|"));
    }

    /** Read-aloud goes on into the next chapter while the reader is off the screen. */
    @Test
    public void readAloudOffTheScreenReadsOnIntoTheNextChapter() throws Exception {
        speechEngine();
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup();
        MainScreensTest.idle(3000);
        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.get().findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        while (shadowOf(tts).getSpokenTextList().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        reader.pause();
        assertTrue(idleUntil(() -> shadowOf(tts).getSpokenTextList().toString().contains("第一座航标出现在第七天")));
    }
}
