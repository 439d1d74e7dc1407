package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.NoteRegion;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The online reader's side tools as a user reaches them from the reader: read-aloud, bookmarks,
 * notes and the search within a book. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsScreensTest extends ScreenServer {

    /** No reading place of 星河旅人 kept by an earlier test. */
    @Before
    public void noReadingPlaceKept() throws Exception {
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
    }

    /** A tap at the place on the page. */
    private static void tap(View page, float x, float y) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the mark of a note on the page: the remark it shows. */
    private static View tapANotesMark(BookReadingActivityNew reader) throws Exception {
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                NoteRegion r = page.getCurPageInfo().findNoteAt(x, y);
                if (r != null && r.isNoteTag()) {
                    tap(page, x, y);
                    MainScreensTest.idle(500);
                    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                            .findViewById(R.id.popup_book_note_tips_remarks);
                }
            }
        }
        throw new AssertionError("the page shows no note's mark");
    }

    /** The note editor that the reader opened, its remark written and 完成 tapped; the reader back on the screen with its result. */
    private static void writeTheRemark(ActivityController<BookReadingActivityNew> reader, String remark) throws Exception {
        Intent started = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        reader.pause();
        BookNoteAddActivity editor = Robolectric.buildActivity(BookNoteAddActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.act_book_add_note_mark_tv)).setText(remark);
        editor.findViewById(R.id.act_book_add_note_complete_tv).performClick();
        shadowOf(reader.get()).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        reader.resume();
        MainScreensTest.idle(1000);
    }

    /** 1001 read aloud, a tap on the page's middle while it speaks: the read-aloud panel shows. */
    private static BookReadingActivityNew readAloudPanel() throws Exception {
        BookReadingActivityNew reader = readingAloud();
        while (shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        View page = reader.findViewById(R.id.act_book_reading_layout);
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        return reader;
    }

    /** A note written on a page marks the page at once; its remark, tapped, is edited and listed with its new words. */
    @Test
    public void aNoteWrittenMarksItsPageAtOnceAndIsEditedFromItsMark() throws Exception {
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        ReaderScreensTest.selectALine(reader.get()).findViewById(R.id.popup_book_reading_action_notes).performClick();
        writeTheRemark(reader, "不回头的航程");

        View remark = tapANotesMark(reader.get());
        assertEquals("不回头的航程", ((TextView) remark).getText().toString());
        remark.performClick();
        writeTheRemark(reader, "一趟不回头的航程");

        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.get().findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class,
                shadowOf(reader.get()).getNextStartedActivityForResult().intent).setup().get();
        ((ViewGroup) dir.findViewById(R.id.act_tabhost_tabs)).getChildAt(2).performClick();
        MainScreensTest.idle(2000);
        View notes = dir.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.act_tabhost_pager + ":2").getView();
        String shown = laidOutTexts(notes);
        assertTrue(shown, shown.matches("第一章 旧货船\\|[^|]+\\|注:  一趟不回头的航程\\|[^|]+\\|"));
    }

    /** The speed set on the read-aloud panel is the engine's when read-aloud starts again. */
    @Test
    public void theReadAloudSpeedIsKeptWhenReadAloudStartsAgain() throws Exception {
        // The panel's bar is dragged from its middle (the normal rate) on.
        BookReadingActivityNew reader = readAloudPanel();
        MainScreensTest.idle(500);
        SeekBar speed = (SeekBar) reader.findViewById(R.id.layout_reader_yuyin_seek_bar_day);
        drag(reader, speed, 0.5f, 0.9f);
        int set = speed.getProgress();
        assertTrue(String.valueOf(set), set > 80);

        // 退出朗读, then 朗读 again: a new engine reads at that speed (50 is the normal rate).
        reader.findViewById(R.id.layout_reader_yuyin_exit).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        TextToSpeech again = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(again).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainScreensTest.idle(500);
        Bundle engine = ReflectionHelpers.getField(again, "mParams");
        assertEquals(set * 2, engine.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    /** Read-aloud paused in a reader left open ends once an audio book starts playing. */
    @Test
    public void readAloudEndsWhenAnAudioBookStartsPlaying() throws Exception {
        // The panel's pause, then 1005's detail page, whose 阅读 plays it.
        readAloudPanel().findViewById(R.id.layout_reader_yuyin_page_play_or_pause).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1005", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        Robolectric.buildService(AudioPlayService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        assertTrue(idleUntil(() -> shadowOf(tts).isShutdown()));
    }

    /** The read-aloud panel's chapter controls read 上一章, play or pause, 下一章, from the top. */
    @Test
    public void theReadAloudPanelsControlsStandInTheirOrder() throws Exception {
        BookReadingActivityNew reader = readAloudPanel();
        MainScreensTest.idle(500);
        int[] tops = new int[3];
        int[] ids = {R.id.layout_reader_yuyin_page_pre, R.id.layout_reader_yuyin_page_play_or_pause, R.id.layout_reader_yuyin_page_next};
        for (int i = 0; i < 3; i++) {
            int[] at = new int[2];
            reader.findViewById(ids[i]).getLocationInWindow(at);
            tops[i] = at[1];
        }
        assertTrue(Arrays.toString(tops), tops[0] < tops[1] && tops[1] < tops[2]);
    }

    /** The read-aloud panel's 下一章 reads on from the next chapter, a free one, with no word of buying it. */
    @Test
    public void theReadAloudPanelsNextChapterReadsItAloud() throws Exception {
        // Paused first, so that the page isn't read to its end (where read-aloud stops) before 下一章.
        BookReadingActivityNew reader = readAloudPanel();
        reader.findViewById(R.id.layout_reader_yuyin_page_play_or_pause).performClick();
        reader.findViewById(R.id.layout_reader_yuyin_page_next).performClick();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        boolean readOn = idleUntil(() -> shadowOf(engine).getSpokenTextList().toString().contains("第一座航标出现在第七天"));
        String spoken = shadowOf(engine).getSpokenTextList().toString();
        assertTrue(spoken, readOn && !spoken.contains("本章需要购买"));
    }
}
