package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Paging in the online reader with native graphics, so that text wraps at the page's width and a
 * page can start inside a paragraph; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePagingScreensTest extends ScreenServer {

    @Before
    public void noReadingPlaceKept() throws Exception {
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
    }

    /** A bigger font from the style panel keeps the first characters of a page that starts inside a paragraph. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBiggerFontKeepsThePagesFirstCharactersOnThePageShown() throws Exception {
        BookReadingActivityNew reader = ReaderSettingsScreensTest.stylePanel();
        reader.findViewById(R.id.layout_reader_style_root).performClick();
        EpubReadingScreensTest.turn(reader, true);
        String start = page(reader).substring(0, 3);
        assertFalse(start, start.startsWith("　"));
        int size = ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getHelper().getSettings().getFontSize();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        reader.findViewById(R.id.layout_reader_style_font_size_plus).performClick();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        assertTrue(size < ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getHelper().getSettings().getFontSize());
        assertTrue(page(reader), page(reader).startsWith(start));
    }
}
