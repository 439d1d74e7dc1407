package com.pelverix.activity;

import static org.junit.Assert.assertTrue;


import com.pelverix.util.AppPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local TXT books imported through the shelf's file browser and read: the
 * files' encodings; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TxtEncodingsScreensTest extends ScreenServer {

    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /**
     * A UTF-8 file that starts with a byte-order mark, its lines indented with spaces, opens with
     * its first line indented as the others are: the mark is not read as text.
     */
    @Test
    public void aUtf8BookWithAByteOrderMarkOpensWithItsFirstLineAsTheOthers() throws Exception {
        StringBuilder text = new StringBuilder("\uFEFF    第一章 山路\r\n");
        for (int i = 1; i <= 300; i++) {
            text.append(String.format("    第%04d段，清晨的雾还没有散去。\r\n", i));
        }
        File file = LocalTextScreensTest.written("mark.txt", text.toString().getBytes("UTF-8"));
        BookReadingActivityNew reader = UmdReadingScreensTest.openFromShelf(UmdReadingScreensTest.importedThroughTheFileBrowser(file), "mark");
        assertTrue(page(reader), page(reader).startsWith("　　第一章 山路　　第0001段，清晨的雾还没有散去。"));
    }

    /**
     * A GBK file whose lines end in a lone "\r" (an old Mac's) keeps the line that starts exactly
     * where a 20 KB chapter ends: the next chapter opens with it (it was lost: only a "\n" before
     * the window counted as a line's end).
     */
    @Test
    public void aBookWithCarriageReturnLinesKeepsTheLineAtAChaptersEdge() throws Exception {
        // 16 bytes a line: line 1281 starts at byte 20480.
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 2000; i++) {
            text.append(String.format("第%04d行 雾散了\r", i));
        }
        File file = LocalTextScreensTest.written("old.txt", text.toString().getBytes("GBK"));
        BookReadingActivityNew reader = UmdReadingScreensTest.openFromShelf(UmdReadingScreensTest.importedThroughTheFileBrowser(file), "old");
        LocalTextScreensTest.nextChapter(reader);
        assertTrue(ReaderScreensTest.opened(reader, "第1282行"));
        assertTrue(page(reader), page(reader).startsWith("　　第1281行 雾散了　　第1282行 雾散了"));
    }
}
