package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.PathUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** Chapter downloads read later without the server, and the cloud shelf's search downloading a book to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSearchScreensTest extends ScreenServer {

    /**
     * All of 星辰之下 chosen in the reader's 章节下载: its two priced chapters not yet bought are
     * bought and every chapter is kept, so the reader goes on to 第五章 with the server out of reach.
     */
    @Test
    public void chaptersBoughtInTheChapterDownloadAreReadWithoutTheServer() throws Exception {
        noBooksKept();
        // 20 of them buy 第三章, which the reader's auto-buy takes ahead as it opens 第一章
        User u = loggedInMember(200);
        BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        BatchDownloadActivity batch = BuyPanelsScreensTest.chapterDownload(reader);
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        batch.onActionBarClick(withText(batch.getWindow().getDecorView(), "全选"));
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        File last = new File(PathUtil.getOnlineDatPath("1002", "100205"));
        assertTrue(String.valueOf(u.coin), idleUntil(() -> u.coin == 140 && last.length() > 10));
        backend.stop();
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
            MainScreensTest.idle(1000);
            assertTrue(ReaderScreensTest.opened(reader, ""));
        }
        SimpleReaderView view = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        assertTrue(idleUntil(() -> "第五章 回信".equals(text(reader, R.id.layout_reader_progress_chapter_title))
                && view.getCurPageInfo() != null && page(reader).contains("她收到了他的回信")));
    }

    /** The cloud shelf's search: a serial book found there and downloaded goes on the shelf, and its row says 已下载. */
    @Test
    public void aSerialBookDownloadedFromTheCloudShelfsSearchGoesOnTheShelf() throws Exception {
        memberWhoReadElsewhere("1001");
        UserCloudBookShelfSearchActivity search = Robolectric.buildActivity(UserCloudBookShelfSearchActivity.class,
                UserCloudBookShelfSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "星");
        final ListView results = (ListView) search.findViewById(R.id.list_user_cloud_bf_result);
        assertTrue(idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
        laidOut(results);
        rowWith(results, "星河旅人").findViewById(R.id.item_user_cloud_bf_list_download).performClick();
        assertTrue(idleUntil(() -> "下载完成,已经放入书架".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(MainScreensTest.shelfTitles().toString(), MainScreensTest.shelfTitles().contains("星河旅人"));
        assertTrue(laidOutTexts(results), laidOutTexts(results).endsWith("|已下载|"));
    }
}
