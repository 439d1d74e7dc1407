package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.task.ImportBookTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The reading screens as a user reaches them: a book file imported as "open in" imports it, then
 * opened in the reader as the shelf opens it; the menus used by clicks. The server is the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest extends ScreenServer {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Imports the file as the app imports a local book and opens it in the reader. */
    private BookReadingActivityNew open(File file) throws Exception {
        final Book[] imported = new Book[1];
        new ImportBookTask(RuntimeEnvironment.getApplication(), file) {
            @Override
            protected void onSuccess(Object book) throws Exception {
                imported[0] = (Book) book;
            }
        }.execute();
        assertTrue(idleUntil(() -> imported[0] != null));
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), imported[0])).setup().get();
        MainScreensTest.idle(3000);
        return reader;
    }

    private static String page(BookReadingActivityNew reader) {
        return ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getCurPageInfo().getPlainText();
    }

    /** A tap near the page's bottom right corner turns the page. */
    private static void tapNextPage(BookReadingActivityNew reader) throws Exception {
        View v = reader.findViewById(R.id.act_book_reading_layout);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() - 2, v.getHeight() - 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() - 2, v.getHeight() - 2, 0));
        MainScreensTest.idle(2000);
    }

    @Test
    public void readingATxtBookTurnsItsPagesAndOpensAChapterFromTheList() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 1500; i++) {
            text.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        BookReadingActivityNew reader = open(write("story.txt", text.toString().getBytes("UTF-8")));
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_bottom_menu_root).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_style_root).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_yuyin_menu_root).getVisibility());
        String first = page(reader);
        assertTrue(first, first.contains("第0001段"));

        tapNextPage(reader);
        String second = page(reader);
        assertFalse(second, second.contains("第0001段"));
        assertTrue(second, second.contains("段，清晨的雾"));

        // 目录: the chapter list opens at the book's chapters; the third one is read.
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        Intent dirIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class, dirIntent).setup().get();
        MainScreensTest.idle(2000);
        String rows = shownTexts(dir.getWindow().getDecorView());
        assertTrue(rows, rows.contains("章节-1|") && rows.contains("章节-3|"));
        ListView list = findList(dir.getWindow().getDecorView());
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        assertTrue(dir.isFinishing());
        shadowOf(reader).receiveResult(dirIntent, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertEquals("章节-3", ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString());
        assertTrue(page(reader), page(reader).contains("段，清晨的雾"));
    }

    private static final String STORY = storyText();

    private static String storyText() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 1500; i++) {
            text.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        return text.toString();
    }

    @Test
    public void readAloudHandsThePageTextToTheSpeechEngine() throws Exception {
        // The device has a speech engine, and the app may change system settings.
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Engine";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        BookReadingActivityNew reader = open(write("story.txt", STORY.getBytes("UTF-8")));
        String shown = page(reader);

        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainScreensTest.idle(2000);

        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertTrue(spoken.toString(), spoken.size() > 0 && spoken.get(0).contains("第0001段"));
        assertTrue(spoken.toString(), shown.contains(spoken.get(spoken.size() - 1).trim()));
        // At the page's end, with the reader on screen, speech stops and the engine is let go.
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(R.drawable.yunyin_play, shadowOf(((ImageView) reader.findViewById(
                R.id.layout_reader_yuyin_page_play_or_pause)).getDrawable()).getCreatedFromResId());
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
        themes.performItemClick(null, 2, 2);
        assertEquals(ThemeManager.getThemeList().get(2).getId(), BookReadingActivityNew.getReaderConfig().getThemeId());

        // 更多设置: volume keys stop turning pages once the setting is switched off.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        Intent settingsIntent = shadowOf(reader).getNextStartedActivity();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        settingsIntent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        org.robolectric.android.controller.ActivityController<BookReadSetting> settings =
                Robolectric.buildActivity(BookReadSetting.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        ListView list = (ListView) settings.get().findViewById(R.id.act_reader_setting_list);
        View row = null;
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
        settings.pause().stop().destroy();
        MainScreensTest.idle(500);
        assertEquals(0, BookReadingActivityNew.getReaderConfig().getUseSoundControl());
        assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView && v.isShown()) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void comicReaderComesUpWithItsPageList() throws Exception {
        Book book = new Book();
        book.setBookID("c1");
        book.setBookTitle("Harbour");
        book.setBookFormat("cartoon");
        CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                CartoonReadingActivity.createIntent(RuntimeEnvironment.getApplication(), book, 0)).setup().get();
        MainScreensTest.idle(1000);

        assertFalse(comic.isFinishing());
        assertTrue(comic.findViewById(R.id.act_cartoon_reading_recycler).isShown());
    }

    /** The platform's PDF renderer has no host library under Robolectric, so only its refusal runs. */
    @Test
    public void pdfScreenReportsABookFileItCannotOpenAndCloses() throws Exception {
        Book book = new Book();
        book.setBookID("p1");
        book.setBookTitle("Manual");
        book.setBookFormat("pdfv2");
        book.setBookURL("missing.pdf");
        PDFBrowseActivity pdf = Robolectric.buildActivity(PDFBrowseActivity.class,
                PDFBrowseActivity.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(pdf.findViewById(R.id.act_pdf_browse_list));
        assertEquals("文件打开失败", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
    }
}
