package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.core.PageContent;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.AppPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the reader draws on a page: the pages of a local book as they show going
 * on and coming back, and the page drawn in traditional characters; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDisplayScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /**
     * Pages turned back show what they showed going on, where a page starts inside a paragraph
     * (the page before one that starts inside a paragraph ended with its first character, and each
     * page further back moved on by it). Text is measured by the native graphics: the legacy Paint
     * puts a whole paragraph on one line.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesTurnedBackShowWhatTheyShowedGoingOn() throws Exception {
        BookReadingActivityNew reader = openImported(EpubReadingScreensTest.ferry("back"));
        String[] pages = new String[4];
        for (int i = 0; i < 4; i++) {
            pages[i] = page(reader);
            EpubReadingScreensTest.turn(reader, true);
        }
        turnedBackAsGoingOn(reader, pages);
    }

    /** Pages turned back, one by one, show the pages read going on, the last one first. */
    private static void turnedBackAsGoingOn(BookReadingActivityNew reader, String[] pages) throws Exception {
        for (int i = pages.length - 1; i >= 0; i--) {
            EpubReadingScreensTest.turn(reader, false);
            assertEquals(pages[i], page(reader));
        }
    }

    /**
     * A paragraph whose last line holds one character, on a page turned back to: the character
     * shows, and the pages before line up with those read going on (the backward page's line
     * split left out a last line of one character). Nine characters fill a line of the page.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aParagraphsLastLineOfOneCharacterShowsOnAPageTurnedBackTo() throws Exception {
        BookReadingActivityNew reader = openImported(lines("lines.txt", 8));
        String[] pages = new String[5];
        for (int i = 0; i < 5; i++) {
            pages[i] = page(reader);
            EpubReadingScreensTest.turn(reader, true);
        }
        turnedBackAsGoingOn(reader, pages);
    }

    /** The page as the reader drew it. */
    private static Bitmap drawn(BookReadingActivityNew reader) {
        PageContent shown = ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getCurPageInfo();
        return shown.getImage().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** 更多设置 → 简繁切换 → 繁体: the page is drawn again in other characters, its text kept for notes and search. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void traditionalChosenInTheMoreSettingsRedrawsThePage() throws Exception {
        BookReadingActivityNew reader = ReaderSettingsScreensTest.stylePanel();
        String text = page(reader);
        Bitmap simplified = drawn(reader);
        ActivityController<BookReadSetting> settings = ReaderSettingsScreensTest.pickedInMoreSettings(reader, "简繁切换", "繁体");
        ListView rows = (ListView) settings.get().findViewById(R.id.act_reader_setting_list);
        assertTrue(rows(rows), rows(rows).contains("简繁切换|繁体|"));
        settings.pause().stop().destroy();
        MainScreensTest.idle(1000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        assertEquals(text, page(reader));
        assertFalse(simplified.sameAs(drawn(reader)));
    }

    /** A TXT book of one chapter: its heading, then paragraphs of 62 characters (with their indent, 7 lines of 9 and one of 1). */
    private static File lines(String name, int paragraphs) throws Exception {
        StringBuilder text = new StringBuilder("第一章 山路\n");
        for (int p = 0; p < paragraphs; p++) {
            for (int i = 0; i < 62; i++) {
                text.append("山路上的雾还没有散去".charAt(i % 10));
            }
            text.append("\n");
        }
        File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        return file;
    }

    /**
     * A book whose last page starts its last paragraph: the paragraph's last line, of one
     * character, shows on a page of its own after it (the page was taken as the book's end, one
     * character short of it, and the character never showed).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBooksLastLineOfOneCharacterShowsOnThePageAfter() throws Exception {
        BookReadingActivityNew reader = openImported(lines("end.txt", 5));
        assertTrue(ReaderScreensTest.opened(reader, ""));
        for (int i = 0; i < 5; i++) {
            EpubReadingScreensTest.turn(reader, true);
        }
        assertTrue(page(reader), page(reader).endsWith("山路上的雾还没有散去山路上的雾还没有散去山路上的雾还没有散去山路上的雾还没有散去山路上的雾还没有散去山路上的雾还没有散去山"));
        EpubReadingScreensTest.turn(reader, true);
        assertEquals("路", page(reader));
    }
}
