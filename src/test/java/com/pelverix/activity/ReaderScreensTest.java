/*
 * Robolectric tests that drive the reader screens the way a user would. Book files are written
 * into a per-test temporary folder, imported and opened through the inherited openImported, or
 * book "1001" is opened by id from the server's data. Each test then waits on opened, which polls
 * the looper until a page is laid out and the reader's private isOpeningBook flag is false. The
 * tests press keys, clicks and touch events and read back what is shown through shownTexts. The
 * static helpers opened, tapNextPage and selectALine are also called from other screen tests, so
 * their waits and gestures are shared behaviour. A @Before step deletes book 1001's reading record
 * so that a place saved by one test never changes where the next one opens.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.ProgressState;
import com.pelverix.model.SettingItem;
import com.pelverix.task.UserLoginTask;

import app.umd.UmdParserTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Data;

/**
 * The reading screens as a user reaches them: a book file imported as "open in" imports it, then
 * opened in the reader as the shelf opens it; the menus used by clicks. The server is the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest extends ScreenServer {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so every test can
     * reuse the file name story.txt.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** No reading place of 星河旅人 kept by an earlier test (the app keeps its records' store in a static field). */
    @Before
    public void noReadingPlaceKept() throws Exception {
        // Without this, a test that runs after aBookOpenedAgainOpensWhereItWasLeft would open book
        // 1001 at its second chapter and fail its checks on 第一章.
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
    }

    /** A TXT book of 1,500 numbered paragraphs: three 20 KB chapters of several pages. */
    private static final String STORY = storyText();

    /**
     * Builds the book text once for the whole class; STORY is a static final field, so every test
     * reads the same string.
     */
    private static String storyText() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 1500; i++) {
            // %04d zero-pads the number, so i = 1 gives 第0001段 and i = 1500 gives 第1500段. Each
            // line has 13 CJK characters at 3 bytes each, 4 digits and a newline, which makes 44
            // bytes in UTF-8 and 66,000 bytes for the whole book.
            text.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        return text.toString();
    }

    /**
     * Writes the bytes under the temporary root and returns the file, ready for the import path in
     * open.
     */
    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Imports the file as the app imports a local book and opens it in the reader. */
    private BookReadingActivityNew open(File file) throws Exception {
        // openImported comes from ScreenServer; the extra wait means callers get a reader whose
        // first page is already laid out.
        BookReadingActivityNew reader = openImported(file);
        assertTrue(opened(reader, ""));
        return reader;
    }

    /**
     * Waits until the reader shows a page holding the text and its book or chapter has opened: a
     * chapter turn asked for while one is opening is dropped, and the page shows before the open
     * ends (its flag, as the loading cover stays up after some opens).
     */
    static boolean opened(BookReadingActivityNew reader, String text) throws Exception {
        // The cast assumes the layout's reader view is a SimpleReaderView; getCurPageInfo is null
        // until a page has been built.
        SimpleReaderView view = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        // An empty text always matches contains, so opened(reader, "") waits only for a built page
        // and a cleared flag. The flag is read by reflection, so renaming isOpeningBook in the
        // activity makes this throw instead of returning false.
        return idleUntil(() -> view.getCurPageInfo() != null && page(reader).contains(text)
                && !(Boolean) ReflectionHelpers.getField(reader, "isOpeningBook"));
    }

    /** A tap near the page's bottom right corner turns the page. */
    static void tapNextPage(BookReadingActivityNew reader) throws Exception {
        View v = reader.findViewById(R.id.act_book_reading_layout);
        long t = SystemClock.uptimeMillis();
        // The touch lands two pixels inside the bottom right corner, so the point is still within
        // the view's bounds.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() - 2, v.getHeight() - 2, 0));
        // The UP event comes 50 ms after the DOWN at the same spot, which makes it a tap rather
        // than a long press or a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() - 2, v.getHeight() - 2, 0));
        // The turn may need to open the next chapter, so the looper is run before checking that a
        // page is ready again.
        MainScreensTest.idle(2000);
        assertTrue(opened(reader, ""));
    }

    @Test
    public void readingATxtBookTurnsItsPagesAndOpensAChapterFromTheList() throws Exception {
        BookReadingActivityNew reader = open(write("story.txt", STORY.getBytes("UTF-8")));
        // The bottom menu, style panel and read-aloud menu must be GONE, not just invisible, when
        // a book first opens.
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_bottom_menu_root).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_style_root).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_yuyin_menu_root).getVisibility());
        String first = page(reader);
        assertTrue(first, first.contains("第0001段"));

        tapNextPage(reader);
        String second = page(reader);
        // The second page must no longer hold the first paragraph but must still be story text, so
        // the view really moved forward rather than showing a blank page.
        assertFalse(second, second.contains("第0001段"));
        assertTrue(second, second.contains("段，清晨的雾"));

        // 目录: the chapter list opens at the book's chapters; the third one is read.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // The directory click only works after the MENU key has brought up the bottom menu in the
        // previous step.
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        // The same intent is used twice: to build the directory activity and, later, to route its
        // result back to the reader.
        Intent dirIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class, dirIntent).setup().get();
        MainScreensTest.idle(2000);
        String rows = shownTexts(dir.getWindow().getDecorView());
        assertTrue(rows, rows.contains("章节-1|") && rows.contains("章节-3|"));
        ListView list = findList(dir.getWindow().getDecorView());
        // Positions count the list's headers, so header count + 2 is the third chapter row; with
        // one header, for example, that is position 3.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        assertTrue(dir.isFinishing());
        // Robolectric does not deliver results between activities by itself; receiveResult calls
        // the reader's onActivityResult with the directory's code and data.
        shadowOf(reader).receiveResult(dirIntent, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(opened(reader, "段，清晨的雾"));
        // The title view must name the third chapter, which proves the chapter came from the
        // directory pick and not from page turning.
        assertEquals("章节-3", ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString());
        assertTrue(page(reader), page(reader).contains("段，清晨的雾"));
    }

    /** A short quick flick to the left, under a fifth of the page's width, turns the page. */
    @Test
    public void aShortQuickFlickTurnsThePage() throws Exception {
        BookReadingActivityNew reader = open(write("story.txt", STORY.getBytes("UTF-8")));
        String first = page(reader);
        View v = reader.findViewById(R.id.act_book_reading_layout);
        // The flick starts at 70% of the width and at half the height, so it moves left and stays
        // clear of the corner zones.
        float x = v.getWidth() * 0.7f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 3; k++) {
            // Three moves of 15 px at 10 ms steps, then an UP at x - 45 after 30 ms. That is 45 px
            // in total, under a fifth of the width whenever the view is wider than 225 px, and 1.5
            // px per ms.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x - k * 15, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 45, y, 0));
        // The turn may animate, so the test waits for the page text to change instead of checking
        // it right away.
        assertTrue(idleUntil(() -> !page(reader).equals(first)));
        assertTrue(page(reader), page(reader).contains("段，清晨的雾"));
    }

    /** A book left on its second chapter opens there again. */
    @Test
    public void aBookOpenedAgainOpensWhereItWasLeft() throws Exception {
        // The controller is kept so that the first reader can be taken through pause, stop and
        // destroy, as a user leaving the book would.
        ActivityController<BookReadingActivityNew> first = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup();
        MainScreensTest.idle(3000);
        assertTrue(opened(first.get(), ""));
        // performClick works on the chapter-next button even with the menu closed; 第一座航标 is text
        // from book 1001's second chapter.
        first.get().findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(page(first.get()), opened(first.get(), "第一座航标"));
        // The whole lifecycle ends here, so the second reader built below can only open at the
        // second chapter if the place was kept by then.
        first.pause().stop().destroy();

        BookReadingActivityNew again = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(opened(again, "第一座航标"));
    }

    /** The row under the page shows the time of day beside the book's progress. */
    @Test
    public void theRowUnderThePageShowsTheTime() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(opened(reader, ""));
        String row = shownTexts(reader.findViewById(R.id.act_book_reading_bottom_info));
        // shownTexts ends every text with a bar, so the row must hold exactly two texts: a time as
        // HH:MM and 33.33%, which is one third rounded to two decimals.
        assertTrue(row, row.matches("\\d\\d:\\d\\d\\|33\\.33%\\|"));
    }

    /** The progress bar moves within the shown chapter, even when the page built after it is the next chapter's. */
    @Test
    public void draggingTheProgressBarStaysInTheShownChapter() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        MainScreensTest.idle(500);
        // A finger drags the bar of 第一章, one page long, from its end to its middle.
        SeekBar bar = (SeekBar) reader.findViewById(R.id.layout_reader_progress_seekbar_day);
        // drag is inherited; it moves a finger along the bar from 90% to 50% of its length.
        drag(reader, bar, 0.9f, 0.5f);
        MainScreensTest.idle(2000);
        // A bar that stays in the first chapter reads 50 after the drag, with the title still 第一章
        // 旧货船.
        assertEquals(50, bar.getProgress());
        assertEquals("第一章 旧货船", ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString());
        assertTrue(page(reader), page(reader).contains("这一趟，不回头。"));
    }

    /** EPUB chapters come from the package's table of contents, UMD ones from its chapter blocks. */
    @Test
    public void epubAndUmdBooksOpenAtTheTextOfTheirFirstChapter() throws Exception {
        // The EPUB is built in memory so the test needs no fixture file.
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(epub);
        // mimetype is the first entry, as the EPUB format requires. container.xml points to
        // content.opf, whose spine orders c1 then c2, and toc.ncx supplies the chapter titles the
        // reader should show.
        String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
                        + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package><metadata><title>渡口</title></metadata><manifest>"
                        + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                {"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx><navMap>"
                        + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>第一章 渡口</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                        + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>第二章 河岸</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
                        + "</navMap></ncx>"},
                {"OEBPS/c1.xhtml", "<html><body><p>船夫在渡口等了一夜。</p></body></html>"},
                {"OEBPS/c2.xhtml", "<html><body><p>天亮时河岸上起了风。</p></body></html>"}};
        for (String[] e : entries) {
            // putNextEntry closes the previous entry itself, so the loop needs no closeEntry call.
            zip.putNextEntry(new ZipEntry(e[0]));
            zip.write(e[1].getBytes("UTF-8"));
        }
        // Closing writes the zip's central directory; toByteArray before this would return an
        // archive that cannot be read.
        zip.close();
        BookReadingActivityNew reader = open(write("ferry.epub", epub.toByteArray()));
        assertTrue(page(reader), page(reader).contains("船夫在渡口等了一夜。"));
        assertEquals("第一章 渡口", ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString());

        // The UMD file is built by the builder in UmdParserTest and saved under the temporary
        // root. Its chapter block separates paragraphs with U+2029, the paragraph separator.
        reader = open(new UmdParserTest.Umd().start(1).text(2, "港口").text(3, "海").offsets(0, 8)
                .titles("第一章 起航", "第二章 归港").block("汽笛响了三声。\u2029船在黄昏时靠岸。\u2029").end()
                .save(new File(tmp.getRoot(), "harbour.umd")));
        assertTrue(page(reader), page(reader).contains("汽笛响了三声。"));
        assertEquals("第一章 起航", ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString());
    }

    @Test
    public void readAloudHandsThePageTextToTheSpeechEngine() throws Exception {
        // speechEngine, inherited from ScreenServer, is called before the reader is built.
        speechEngine();
        BookReadingActivityNew reader = open(write("story.txt", STORY.getBytes("UTF-8")));
        String shown = page(reader);

        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        // The engine the reader creates is the last TextToSpeech instance Robolectric saw.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        // The test answers the engine's init callback itself with SUCCESS; that answer is what
        // lets the reader start speaking.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainScreensTest.idle(2000);

        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The first chunk spoken must start from the page's first paragraph, and the last chunk,
        // trimmed, must be text on the shown page, so speech stays within that page.
        assertTrue(spoken.toString(), spoken.size() > 0 && spoken.get(0).contains("第0001段"));
        assertTrue(spoken.toString(), shown.contains(spoken.get(spoken.size() - 1).trim()));
        // At the page's end, with the reader on screen, speech stops and the engine is let go.
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(R.drawable.yunyin_play, shadowOf(((ImageView) reader.findViewById(
                R.id.layout_reader_yuyin_page_play_or_pause)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theReadAloudMenuOpenedByATapMidSpeechCountsDownItsTimerAndTurnsTheChapter() throws Exception {
        speechEngine();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(opened(reader, "第一座航标"));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Tasks run one at a time until the first utterance, rather than idling, because a full
        // idle could read to the page's end and shut the engine down, as the previous test shows.
        while (shadowOf(tts).getSpokenTextList().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A tap on the page's middle while it speaks shows the read-aloud menu.
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        long t = SystemClock.uptimeMillis();
        // A tap at the page's centre, 50 ms long, opens the read-aloud menu while speech is going
        // on.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2, page.getHeight() / 2, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2, page.getHeight() / 2, 0));
        assertTrue(reader.findViewById(R.id.layout_reader_yuyin_menu_root).isShown());
        // The sleep timer counts down on its button while the page is read.
        TextView timer = (TextView) reader.findViewById(R.id.layout_reader_yuyin_time_15);
        timer.performClick();
        // Real time has to pass for the countdown's first tick.
        Thread.sleep(500);
        // Tasks run one by one until the label leaves 15分钟 or the looper runs dry; 14:59 is
        // fifteen minutes less one second.
        while ("15分钟".contentEquals(timer.getText()) && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("14:59", timer.getText().toString());
        // Chapter 3's page is built behind chapter 2's: the menu's 下一章 still opens it.
        reader.findViewById(R.id.layout_reader_yuyin_page_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(page(reader), opened(reader, "航标里藏着一段很短的信号"));
    }

    @Test
    public void readAloudWhoseEngineNeverAnswersSaysItFailedToStart() throws Exception {
        // The init callback is never answered here, so the reader's wait runs out within the 3,500
        // ms idle and a toast reports the failure.
        speechEngine();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        MainScreensTest.idle(3500);
        assertEquals("讯飞语音服务启动失败！请手动打开讯飞语音App", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThemeFromTheStylePanelAndASettingFromMoreSettingsReachTheReader() throws Exception {
        BookReadingActivityNew reader = open(write("story.txt", STORY.getBytes("UTF-8")));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        assertTrue(reader.findViewById(R.id.layout_reader_style_root).isShown());

        // The style panel offers the reading themes; a picked one is the reader's.
        GridView themes = (GridView) reader.findViewById(R.id.layout_reader_style_font_theme_lv);
        assertEquals(ThemeManager.getThemeList().size(), themes.getAdapter().getCount());
        // Clicking position 2 must set the reader config's theme id to the id of the third theme
        // in ThemeManager's list.
        themes.performItemClick(null, 2, 2);
        assertEquals(ThemeManager.getThemeList().get(2).getId(), BookReadingActivityNew.getReaderConfig().getThemeId());
        // Its cell, and no other, shows the check mark.
        for (int i = 0; i < themes.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh cell for each position, so each check
            // mark reflects the adapter's state and not a reused view.
            ImageView check = (ImageView) themes.getAdapter().getView(i, null, themes).findViewById(R.id.item_fotn_theme_circle_text_view);
            assertEquals(String.valueOf(i), i == 2, check.getVisibility() == View.VISIBLE && check.getDrawable() != null);
        }

        // 更多设置: volume keys stop turning pages once the setting is switched off.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        // The settings screen is started without a result, so the setting must reach the reader
        // some other way than onActivityResult.
        Intent settingsIntent = shadowOf(reader).getNextStartedActivity();
        // A device hands the style on as a copy.
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back serializes its extras, so the
        // settings screen works on a copy of the style and cannot change the reader's object
        // directly.
        settingsIntent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<BookReadSetting> settings =
                Robolectric.buildActivity(BookReadSetting.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        ListView list = (ListView) settings.get().findViewById(R.id.act_reader_setting_list);
        View row = null;
        // A Robolectric ListView only has children for the rows around the selection, so each
        // position is selected and laid out in turn until the row reading 音量键翻页 is found. If no
        // row matches, row stays null and the click below throws.
        for (int i = 0; row == null && i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            shadowOf(list).populateItems();
            for (int c = 0; c < list.getChildCount(); c++) {
                if (shownTexts(list.getChildAt(c)).contains("音量键翻页|")) {
                    row = list.getChildAt(c);
                }
            }
        }
        row.findViewById(R.id.item_read_setting_right_toggle).performClick();
        // The settings screen is ended before the reader's config is checked.
        settings.pause().stop().destroy();
        MainScreensTest.idle(500);
        // 0 is the off value of getUseSoundControl; onKeyDown then returns false, leaving the
        // volume key to the system.
        assertEquals(0, BookReadingActivityNew.getReaderConfig().getUseSoundControl());
        assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void aNoteWrittenInAnOnlineBookIsUploadedAndListedUnderMyNotes() throws Exception {
        // The system knows the app's account type from its manifest; a reader of the server logs in.
        registerAuthenticator();
        server.User user = new server.User("100001");
        user.phone = "13800000000";
        user.password = "secret";
        // The user is registered in the backend's data under their id, so the login below can
        // succeed.
        backend.data.users.put(user.id, user);
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        final boolean[] loggedIn = new boolean[1];
        // Overriding onFinally, and calling super first, keeps the task's own end steps and also
        // flags that the login has finished.
        new UserLoginTask(reader, user.phone, user.password, "test") {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loggedIn[0] = true;
            }
        }.execute();
        assertTrue(idleUntil(() -> loggedIn[0]));
        MainScreensTest.idle(2000);
        assertTrue(opened(reader, ""));

        // A long press on a line selects it; 笔记 opens the note editor.
        selectALine(reader).findViewById(R.id.popup_book_reading_action_notes).performClick();
        // The note editor is built from the intent the reader started for a result.
        BookNoteAddActivity editor = Robolectric.buildActivity(BookNoteAddActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.act_book_add_note_mark_tv)).setText("不回头的航程");
        editor.findViewById(R.id.act_book_add_note_complete_tv).performClick();
        assertTrue(editor.isFinishing());

        UserNotesListActivity notes = Robolectric.buildActivity(UserNotesListActivity.class,
                UserNotesListActivity.createIntent(reader)).setup().get();
        MainScreensTest.idle(3000);
        // Waits until the backend has counted at least one request to the note-progress path and
        // the list shows its total of one note.
        assertTrue(idleUntil(() -> backend.data.count("/GoodBooks/UpdateUserNoteProgress") > 0
                && shownTexts(notes.getWindow().getDecorView()).contains("共1条笔记|")));
        String shown = shownTexts(notes.getWindow().getDecorView());
        assertTrue(shown, shown.contains("共1条笔记|") && shown.contains("星河旅人|") && shown.contains("1条笔记|"));
    }

    @Test
    public void fontScreenDownloadsAServerFontAndMakesItTheOneInUse() throws Exception {
        // 更多设置 opens it with the name of the reader's font.
        BookReadChoiceFontActivity fonts = Robolectric.buildActivity(BookReadChoiceFontActivity.class,
                BookReadChoiceFontActivity.createIntent(RuntimeEnvironment.getApplication(), "默认")).setup().get();
        MainScreensTest.idle(2000);
        ListView list = findList(fonts.getWindow().getDecorView());
        // The first row after the headers is 默认 and the next one is Arvo, a font offered by the
        // server.
        View first = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("默认", ((TextView) first.findViewById(R.id.item_read_choice_font_title_tv)).getText().toString());
        View arvo = list.getChildAt(list.getHeaderViewsCount() + 1);
        assertTrue(shownTexts(arvo), shownTexts(arvo).startsWith("Arvo|"));
        arvo.findViewById(R.id.item_read_choice_font_download).performClick();
        // Off WiFi the download waits for the user's 继续.
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续"));
        // Item 1 is Arvo; the wait ends when its progress state reports UI state 1, after which it
        // is checked as the font in use.
        assertTrue(idleUntil(() -> ((ProgressState) fonts.adapter.getAdapterItem(1).getState()).getStateUI() == 1));
        // The font in use is checked, 默认 no longer.
        assertNotNull(((ImageView) fonts.adapter.getView(1, null, list).findViewById(R.id.item_read_choice_font_checked)).getDrawable());
        assertNull(((ImageView) fonts.adapter.getView(0, null, list).findViewById(R.id.item_read_choice_font_checked)).getDrawable());

        // Back hands the downloaded font, now the one in use, to 更多设置.
        fonts.findViewById(R.id.action_bar_left_linear_layout).performClick();
        SettingItem chosen = (SettingItem) shadowOf(fonts).getResultIntent().getSerializableExtra("data");
        assertEquals("Arvo", chosen.getNameCN());
        // The url carries a [custom] marker; stripping it leaves the file path. A length equal to
        // the server's font file shows that the whole file was written.
        File file = new File(chosen.getUrl().replace("[custom]", ""));
        assertEquals(Data.resource("fonts/Arvo-Regular.ttf").length, file.length());
    }

    private static boolean clickText(View v, String text) {
        // contentEquals compares any CharSequence, including styled text, against the plain
        // string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        // The search is depth-first in child order and clicks only the first match; for a view
        // that is not a ViewGroup the loop does not run.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static ListView findList(View v) {
        // A ListView that is not shown is skipped but still searched, since it is also a
        // ViewGroup; the result is null when no shown list exists.
        if (v instanceof ListView && v.isShown()) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The platform's PDF renderer has no host library under Robolectric, so only its refusal runs. */
    @Test
    public void pdfScreenReportsABookFileItCannotOpenAndCloses() throws Exception {
        Book book = new Book();
        book.setBookID("p1");
        book.setBookTitle("Manual");
        // The format and a file name that does not exist send the screen down its error path.
        book.setBookFormat("pdfv2");
        book.setBookURL("missing.pdf");
        PDFBrowseActivity pdf = Robolectric.buildActivity(PDFBrowseActivity.class,
                PDFBrowseActivity.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        // Runs the tasks the activity posted while starting up, which is where the open fails.
        ShadowLooper.idleMainLooper();

        // The layout is set before the failure, then the toast appears and the activity finishes.
        assertNotNull(pdf.findViewById(R.id.act_pdf_browse_list));
        assertEquals("文件打开失败", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
    }

    @Test
    public void aSelectedLineSharedShowsItsCardInTheCheckedStyle() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(opened(reader, ""));
        // A long press on a line selects it; 分享 shows the card of the excerpt, then another style rebuilds it.
        selectALine(reader).findViewById(R.id.popup_book_reading_action_share).performClick();
        MainScreensTest.idle(1000);
        View card = reader.findViewById(R.id.layout_reader_share_root_layout);
        assertTrue(shownTexts(card), shownTexts(card).startsWith("摘自 《星河旅人》|"));
        assertTrue(shownTexts(card), shownTexts(card).contains("|第一章 旧货船|"));
        reader.findViewById(R.id.layout_reader_share_ban_shi_3).performClick();
        MainScreensTest.idle(1000);
        // After switching style, the top scroll view holds exactly one child: the rebuilt card.
        assertEquals(1, ((ViewGroup) reader.findViewById(R.id.layout_reader_share_top_scroll_view)).getChildCount());
        // Its close button shows, and closes it.
        View close = reader.findViewById(R.id.layout_reader_share_top_close_iv);
        // A width above zero shows that the close button was laid out and not collapsed.
        assertTrue(close.getWidth() > 0);
        close.performClick();
        assertFalse(card.isShown());
    }

    /** A long press on the page's third line selects it; the action menu that shows. */
    static View selectALine(BookReadingActivityNew reader) {
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        // Uses the start y of the third segment on the current page, so the page must have at
        // least three segments or get throws.
        float y = page.getCurPageInfo().getSegments().get(2).getRawStartY();
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, y, 0));
        // The long press is fired between DOWN and UP, and the UP comes 900 ms later at the same
        // point, so the gesture reads as a hold on that line.
        page.performLongClick();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 60, y, 0));
        // The popup that the long press opens is the latest popup window; its content holds the
        // note and share actions.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
