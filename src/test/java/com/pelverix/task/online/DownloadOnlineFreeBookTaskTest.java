package com.pelverix.task.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.api.ServerBackedTest;

import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Online chapters: the list and each free chapter come from the server once and are then read
 * from the book's cache, so a book already opened reads offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadOnlineFreeBookTaskTest extends ServerBackedTest {

    @Test
    public void chapterListDropsVolumesAndIsReadFromTheCacheAfterwards() throws Exception {
        // 青山剑客 opens with a volume, 第一卷, before its two chapters
        List<BookChapter> first = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList("1003");
        server.stop();
        List<BookChapter> again = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList("1003");

        for (List<BookChapter> l : java.util.Arrays.asList(first, again)) {
            assertEquals(2, l.size());
            assertEquals("100301", l.get(0).getId());
            assertEquals("1003", l.get(1).getBookId());
        }
        assertEquals(1, server.data.count("/get_all_chapter_info_by_bookid"));
    }

    @Test
    public void aBookWithoutChaptersFailsAndLeavesNoCache() throws Exception {
        // 古城往事 is a file book: the server lists no chapters for it
        try {
            DownloadOnlineFreeBookTask.getAndSaveChapterInfoList("1006");
            fail();
        } catch (Exception e) {
            assertEquals("获取章节列表失败！", e.getMessage());
        }
        assertFalse(new File(PathUtil.getChapterInfoListPath("1006")).exists());
    }

    @Test
    public void freeChapterIsFetchedOnceThenReadFromTheCache() throws Exception {
        Book book = new Book();
        book.setBookID("1001");
        book.setBookFormat("online");
        BookChapter chapter = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList("1001").get(1);

        String text = DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(chapter, book, 1, null).getContent();
        server.stop();
        assertEquals(text, DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(chapter, book, 1, null).getContent());

        assertTrue(text, text.contains("第一座航标出现在第七天"));
        assertEquals(1, server.data.count("/GoodBooks/WebApi/User/FindChapterContent"));
        assertTrue(new File(PathUtil.getOnlineDatPath("1001", "100102")).exists());
    }
}
