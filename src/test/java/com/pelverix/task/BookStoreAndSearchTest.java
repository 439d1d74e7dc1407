package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.api.ServerBackedTest;
import app.bookmodel.BookSummary;

import com.pelverix.activity.BookSearchActivity;
import com.pelverix.model.BeanResultData;
import com.pelverix.model.Book;
import com.pelverix.model.BookTag2;
import com.pelverix.model.HomePageData2;
import com.pelverix.model.RankInfo;
import com.pelverix.model.SearchResult;
import com.pelverix.model.TaggedBookList;
import com.pelverix.model.UserInfo2;

import enums.BookStatus;
import enums.ChargeType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's lists and the keyword search, as their screens load them, from the server's data. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreAndSearchTest extends ServerBackedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void limitedFreeCardCountsDownFromTheServerTime() throws Exception {
        // the free channel (3) holds the card 限时免费, free for 48 hours from the server's time
        HomePageData2 page = (HomePageData2) new LoadBookListTask(ctx, 3, 1, 0).call();
        BookTag2 tag = page.getBookTags().get(0);
        assertEquals("限时免费", tag.getName());
        assertEquals("青山剑客", tag.getBooks().get(0).getTitle());
        long left = tag.getResidualTime();
        assertTrue(String.valueOf(left), left > 47 * 3600000L && left <= 48 * 3600000L);
    }

    @Test
    public void searchMatchesAuthorsRecommendsTheirCategoriesAndEndsItsPages() throws Exception {
        // (a word in titles is searched from the search screen in JobScreensTest)
        BookInfoTask task = new BookInfoTask(ctx, "星", 1);
        assertTrue(((SearchResult) task.call()).isEnd());
        // 铁甲少年 shares 星河旅人's category
        assertEquals("[铁甲少年]", titles(task.getDetail().getBooks()).toString());

        assertEquals("[夜雨声]", titles(((SearchResult) new BookInfoTask(ctx, "周野", 1).call()).getBooks()).toString());
        // a later page: past the end, and no recommendations asked
        SearchResult second = (SearchResult) new BookInfoTask(ctx, "星", 2).call();
        assertTrue(second.getBooks().isEmpty() && second.isEnd());
        assertEquals(2, server.data.count("/book_search_recommend_bookd"));
    }

    @Test
    public void aCategoryAndARankingListTheirOwnBooks() throws Exception {
        // category 3 (科幻), as the category screen asks for its first page
        TaggedBookList sf = (TaggedBookList) new FetchDetailTask(ctx, "3", "", ChargeType.Default,
                BookStatus.Unknown, 0, 1).call();
        assertEquals("[星河旅人, 铁甲少年]", titles(sf.getBooks()).toString());

        RankInfo bestsellers = new RankInfo();
        bestsellers.setID("1");
        @SuppressWarnings("unchecked")
        List<Book> ranked = (List<Book>) new BookListLoadTask(ctx, bestsellers, 1).call();
        List<String> names = new ArrayList<String>();
        for (Book b : ranked) {
            names.add(b.getBookTitle());
        }
        assertEquals("[星辰之下, 星河旅人, 古城往事, 青山剑客, 海边的书店]", names.toString());
        assertFalse(ranked.get(0).getBookCoverURL().isEmpty());
    }

    @Test
    public void aLimitedFreeBookIsClaimedOnceAndBecomesTheUsers() throws Exception {
        UserInfo2 user = AccountTasksTest.signUp(server, "13800000012");
        // the search screen claims a limited-free book; 青山剑客 is on the free channel's 限时免费 card
        Context search = Robolectric.buildActivity(BookSearchActivity.class, BookSearchActivity.createIntent(ctx)).setup().get();
        BookInfoSyncTask claim = new BookInfoSyncTask(search, "1003", "免费");
        assertEquals(200, ((BeanResultData) claim.call()).getStatus());
        assertEquals("青山剑客", claim.getBook().getBookTitle());
        assertTrue(server.data.users.get(user.getUserID()).books.contains("1003"));

        assertEquals(1001, ((BeanResultData) new BookInfoSyncTask(search, "1003", "免费").call()).getStatus());
        // 星辰之下 isn't free: the server refuses it with its reason
        try {
            new BookInfoSyncTask(search, "1002", "免费").call();
            org.junit.Assert.fail();
        } catch (Exception e) {
            assertEquals("该书不在限免中", e.getMessage());
        }
        assertFalse(server.data.users.get(user.getUserID()).books.contains("1002"));
    }

    private static List<String> titles(List<BookSummary> books) {
        List<String> out = new ArrayList<String>();
        for (BookSummary b : books) {
            out.add(b.getTitle());
        }
        return out;
    }
}
