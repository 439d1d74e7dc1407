package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.ProgressState;
import com.pelverix.model.SettingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online reader's settings and tools as a user uses them, and what of them is kept when the
 * reader is left and opened again. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFontsScreensTest extends ScreenServer {

    @Before
    public void noReadingPlaceKept() throws Exception {
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
    }

    /** The font size the reader's pages are built with. */
    private static int fontSize(BookReadingActivityNew reader) {
        return ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getHelper().getSettings().getFontSize();
    }

    /** A bigger font set in 设置 stays when 下一章 opens the next chapter. */
    @Test
    public void aBiggerFontStaysWhenTheNextChapterOpens() throws Exception {
        BookReadingActivityNew reader = ReaderSettingsScreensTest.stylePanel();
        int before = fontSize(reader);
        reader.findViewById(R.id.layout_reader_style_font_size_plus).performClick();
        MainScreensTest.idle(1000);
        assertEquals(before + 4, fontSize(reader));
        reader.findViewById(R.id.layout_reader_style_root).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(page(reader), ReaderScreensTest.opened(reader, "第一座航标"));
        assertEquals(before + 4, fontSize(reader));
    }

    /** A server font downloaded in 字体 from 更多设置 is the one checked there next time, and listed once. */
    @Test
    public void aDownloadedFontIsCheckedOnceWhenItsScreenOpensAgain() throws Exception {
        BookReadingActivityNew reader = ReaderSettingsScreensTest.stylePanel();
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        BookReadSetting settings = Robolectric.buildActivity(BookReadSetting.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.act_reader_setting_list);
        // 字体, Arvo's 下载 and, off WiFi, 继续: once downloaded it is the font in use; back hands it on.
        ReaderSettingsScreensTest.click(rows, "字体");
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        BookReadChoiceFontActivity fonts = Robolectric.buildActivity(BookReadChoiceFontActivity.class,
                ReaderSettingsScreensTest.copy(started)).setup().get();
        ListView list = (ListView) fonts.findViewById(R.id.act_book_read_choice_font_list);
        assertTrue(idleUntil(() -> laidOutTexts(list).contains("|下载|")));
        list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.item_read_choice_font_download).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续").performClick();
        assertTrue(idleUntil(() -> ((ProgressState) fonts.adapter.getAdapterItem(1).getState()).getStateUI() == 1));
        fonts.findViewById(R.id.action_bar_left_linear_layout).performClick();
        shadowOf(settings).receiveResult(started, shadowOf(fonts).getResultCode(), shadowOf(fonts).getResultIntent());

        // 字体 again: 默认 and Arvo, Arvo checked.
        ReaderSettingsScreensTest.click(rows, "字体");
        BookReadChoiceFontActivity again = Robolectric.buildActivity(BookReadChoiceFontActivity.class,
                ReaderSettingsScreensTest.copy(shadowOf(settings).getNextStartedActivityForResult().intent)).setup().get();
        ListView shown = (ListView) again.findViewById(R.id.act_book_read_choice_font_list);
        assertTrue(idleUntil(() -> laidOutTexts(shown).contains("|Arvo|")));
        MainScreensTest.idle(2000); // the phone's own fonts load after the server's list
        assertEquals(2, again.adapter.getCount());
        assertEquals("Arvo", ((SettingItem) again.adapter.getAdapterItem(1).getData()).getNameCN());
        assertNotNull(((ImageView) again.adapter.getView(1, null, shown).findViewById(R.id.item_read_choice_font_checked)).getDrawable());
    }
}
