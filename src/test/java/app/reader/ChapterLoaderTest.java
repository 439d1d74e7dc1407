/*
 * Opens a comic book at a saved chapter through ChapterLoader, against the server that
 * ServerBackedTest starts before each test. It then checks the chapter count and the current
 * chapter's pages. From the counts the server keeps per picture path, it also checks which
 * pictures were fetched.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.api.ServerBackedTest;

import com.pelverix.core.ReadRecord;
import com.pelverix.model.Book;
import com.pelverix.model.CartoonPage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Comics: the chapter list and the current chapter's pictures come from the server, and the
 * pages know their place in the chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterLoaderTest extends ServerBackedTest {

    @Test
    public void comicOpensAtTheSavedChapterWithItsPages() throws Exception {
        // 猫咪日记: its second chapter has three pages
        Book book = new Book();
        book.setBookID("1004");
        book.setBookFormat("cartoon");
        ReadRecord record = ReadRecord.newRecord("1004");
        // Chapter indices count from zero: index 1 is the second chapter, whose pictures are named
        // 100402-1 to 100402-3.
        record.setChapterIndex(1);

        ChapterLoader loader = new ChapterLoader(record, book, null);
        loader.load();

        assertEquals(3, loader.getChapterCount());
        List<CartoonPage> pages = loader.getCurrentPages();
        assertEquals(3, pages.size());
        assertTrue(pages.get(1).getUrl(), pages.get(1).getUrl().endsWith("/GoodBooks/comic/100402-2.png"));
        // A page's index counts from zero within its chapter (the second page is 1), while its
        // page size is the number of pages in the chapter (3).
        assertEquals(1, pages.get(1).getPageIndex());
        assertEquals(3, pages.get(1).getPageSize());
        for (int i = 1; i <= 3; i++) {
            // Loading the chapter fetches each of its three pictures exactly once.
            assertEquals(1, server.data.count("/GoodBooks/comic/100402-" + i + ".png"));
        }
        // No picture of the first chapter, which the record does not point at, is requested.
        assertEquals(0, server.data.count("/GoodBooks/comic/100401-1.png"));
    }
}
