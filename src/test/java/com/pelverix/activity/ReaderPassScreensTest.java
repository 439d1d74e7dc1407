package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The online reader's settings and tools as a user uses them, and what of them is kept when the
 * reader is left and opened again. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPassScreensTest extends ScreenServer {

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
        assertTrue(page(reader), page(reader).contains("第一座航标"));
        assertEquals(before + 4, fontSize(reader));
    }
}
