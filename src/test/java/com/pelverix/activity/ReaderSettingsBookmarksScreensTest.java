package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader's settings and bookmarks: what is kept when the reader is closed and
 * another book, online or local, is opened; the volume keys; two bookmarks of one book. The server
 * is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsBookmarksScreensTest extends ScreenServer {

    @Before
    public void newInstall() throws Exception {
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /** The online book in the reader, once its first page shows. */
    private static ActivityController<BookReadingActivityNew> reader(String bookId) throws Exception {
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), bookId)).setup();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        return reader;
    }

    /** The style the reader's pages are built with. */
    private static ReaderStyle style(BookReadingActivityNew reader) {
        return ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getHelper().getSettings();
    }

    /** 更多, then 书签: the reader keeps a bookmark of its page. */
    private static void addBookmark(BookReadingActivityNew reader) throws Exception {
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast())));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
    }

    /** A bigger font from the style panel and the other page-turn mode from 更多设置 are the next book's when the reader is closed. */
    @Test
    public void theFontAndPageTurnModePickedAreTheNextBooksOnceTheReaderIsClosed() throws Exception {
        ActivityController<BookReadingActivityNew> reader = reader("1001");
        BookReadingActivityNew first = reader.get();
        first.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        first.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        int font = style(first).getFontSize() + ReaderStyle.FONT_SIZE_STEP;
        first.findViewById(R.id.layout_reader_style_font_size_plus).performClick();
        MainScreensTest.idle(1000);
        // 更多设置, 翻页动画: the mode not in use is picked.
        int mode = style(first).getSimpleFlipEffect() == 4 ? 3 : 4;
        ActivityController<BookReadSetting> settings = ReaderSettingsScreensTest.pickedInMoreSettings(first, "翻页动画",
                mode == 4 ? "左右平移" : "左右滑动");
        settings.pause().stop().destroy();
        MainScreensTest.idle(1000);
        reader.pause().stop().destroy();

        // 星辰之下 opened next is built with both.
        BookReadingActivityNew next = reader("1002").get();
        assertEquals(font, style(next).getFontSize());
        assertEquals(mode, style(next).getSimpleFlipEffect());
    }

    /** Night mode and the page dimmed on the style panel's bar stay when the reader is closed and a local book opened. */
    @Test
    public void nightModeAndTheDimmedPageStayWhenALocalBookOpensNext() throws Exception {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        ActivityController<BookReadingActivityNew> first = reader("1001");
        first.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        first.get().findViewById(R.id.layout_reader_bottom_menu_night).performClick();
        MainScreensTest.idle(1000);
        first.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        first.get().findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        MainScreensTest.idle(500);
        drag(first.get(), (SeekBar) first.get().findViewById(R.id.layout_reader_style_seekbar_night), 0.99f, 0.5f);
        MainScreensTest.idle(500);
        first.pause().stop().destroy();

        BookReadingActivityNew next = openImported(EpubReadingScreensTest.ferry("dusk"));
        assertTrue(ReaderScreensTest.opened(next, ""));
        assertTrue(ReaderStyle.isNightMode());
        assertEquals(0.25f, next.findViewById(R.id.act_book_reading_top_panel).getAlpha(), 0.01f);
        next.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        next.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        assertEquals(50, ((SeekBar) next.findViewById(R.id.layout_reader_style_seekbar_night)).getProgress(), 1);
        assertEquals("日间", ((TextView) next.findViewById(R.id.layout_reader_bottom_menu_night_tv)).getText().toString());
    }

    /** The volume-down key turns to the next page, the volume-up key back. */
    @Test
    public void theVolumeKeysTurnThePageOnAndBack() throws Exception {
        BookReadingActivityNew reader = reader("1001").get();
        String first = page(reader);
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        MainScreensTest.idle(2000);
        assertTrue(page(reader), ReaderScreensTest.opened(reader, "第一座航标"));
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        assertEquals(first, page(reader));
    }

    /** Two bookmarks of a local book are listed under 书签 newest first; the older one's card opens its page. */
    @Test
    public void twoBookmarksAreListedNewestFirstAndTheOlderOneOpensItsPage() throws Exception {
        BookReadingActivityNew reader = openImported(EpubReadingScreensTest.ferry("marks2"));
        assertTrue(ReaderScreensTest.opened(reader, ""));
        String older = page(reader);
        addBookmark(reader);
        EpubReadingScreensTest.turn(reader, true);
        EpubReadingScreensTest.turn(reader, true);
        addBookmark(reader);

        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        ((ViewGroup) dir.findViewById(R.id.act_tabhost_tabs)).getChildAt(1).performClick();
        MainScreensTest.idle(2000);
        ListView marks = (ListView) dir.findViewById(R.id.act_book_mark_note_lv);
        String shown = laidOutTexts(marks);
        assertTrue(shown, shown.matches("第一章 渡口\\|第1章第\\d\\d段[^|]*\\|[^|]+\\|\\|第一章 渡口\\|第一章 渡口第1章第01段[^|]*\\|[^|]+\\|"));
        // The older bookmark's card is the second: its three rows follow the newer one's three.
        marks.performItemClick(null, marks.getHeaderViewsCount() + 4, 0);
        assertTrue(dir.isFinishing());
        shadowOf(reader).receiveResult(dir.getIntent(), shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        assertEquals(older, page(reader));
    }
}
