package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local books' contents: an EPUB's table of contents and the parts of its files
 * that its entries open from 目录; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubContentsScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    private static String chapterTitle(BookReadingActivityNew reader) {
        return ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString();
    }

    /**
     * An EPUB whose sections are anchored parts of one file, the anchors on links in the sections'
     * headings and the whole text in one wrapping block: the second section picked from 目录 opens
     * on its own part (it showed the file from its start under the second section's title: only
     * the body's own children were looked at for the anchors).
     */
    @Test
    public void aSectionPickedFromTheContentsOfAWrappedFileOpensOnItsOwnPart() throws Exception {
        StringBuilder body = new StringBuilder(), navMap = new StringBuilder();
        for (String[] part : new String[][]{{"s1", "第一节 早", "早上出门。"}, {"s2", "第二节 午", "中午吃饭。"}, {"s3", "第三节 晚", "晚上回家。"}}) {
            body.append("<h2><a id=\"" + part[0] + "\"></a>" + part[1] + "</h2><p>" + part[2] + "</p>");
            navMap.append(LocalEpubUmdScreensTest.navPoint(part[1], "all.xhtml#" + part[0]));
        }
        BookReadingActivityNew reader = openImported(LocalEpubUmdScreensTest.epub("wrapped.epub", "",
                "<item id=\"a\" href=\"all.xhtml\" media-type=\"application/xhtml+xml\"/>", "<itemref idref=\"a\"/>", navMap.toString(),
                new String[][]{{"all.xhtml", "<html><body><div class=\"main\">" + body + "</div></body></html>"}}, ""));
        assertTrue(ReaderScreensTest.opened(reader, "第一节 早"));
        assertEquals("　　第一节 早　　早上出门。", page(reader));

        TxtReadingScreensTest.pickFromContents(reader, 0, 1);
        assertEquals("第二节 午", chapterTitle(reader));
        assertEquals("　　第二节 午　　中午吃饭。", page(reader));
    }

    /**
     * An EPUB whose table of contents nests its chapters under volumes: 目录 lists the volumes and
     * their chapters in reading order, and a nested chapter tapped there opens at its own text.
     */
    @Test
    public void aNestedChapterPickedFromTheContentsOpensAtItsText() throws Exception {
        String[] titles = {"第一卷 春", "第一章 雨", "第二章 风", "第二卷 夏", "第三章 雷"};
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder();
        String[] points = new String[5];
        String[][] files = new String[5][];
        for (int i = 0; i < 5; i++) {
            manifest.append("<item id=\"f" + i + "\" href=\"f" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"f" + i + "\"/>");
            points[i] = LocalEpubUmdScreensTest.navPoint(titles[i], "f" + i + ".xhtml");
            files[i] = new String[]{"f" + i + ".xhtml", "<html><body><p>" + titles[i] + "的话。</p></body></html>"};
        }
        String navMap = points[0].replace("</navPoint>", points[1] + points[2] + "</navPoint>")
                + points[3].replace("</navPoint>", points[4] + "</navPoint>");
        BookReadingActivityNew reader = openImported(LocalEpubUmdScreensTest.epub("volumes.epub", "", manifest.toString(),
                spine.toString(), navMap, files, ""));
        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        assertTrue(rows(list), idleUntil(() -> rows(list).endsWith("第一卷 春||第一章 雨||第二章 风||第二卷 夏||第三章 雷|")));
        list.performItemClick(null, list.getHeaderViewsCount() + 4, 0);
        shadowOf(reader).receiveResult(dir.getIntent(), shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "第三章 雷的话"));
        assertEquals("第三章 雷", chapterTitle(reader));
        assertEquals("　　第三章 雷的话。", page(reader));
    }
}
