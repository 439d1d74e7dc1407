package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.User;

/** Comics: 猫咪日记 read on from chapter to chapter, its priced 第3话 and its chapters downloaded, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicReadingScreensTest extends ScreenServer {

    @Before
    public void returningUser() throws Exception {
        // Each test starts as a returning user with no books kept, so downloads or shelf entries
        // from another test cannot feed this one.
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
        registerAuthenticator();
    }

    /** 第3话 picked in the comic's menu. */
    static RecyclerView thirdChapter(CartoonReadingActivity comic) {
        ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        // Index 2 is the third row. A fresh row from getView is passed, so the click handler runs
        // even when the list has no laid-out children.
        catalog.performItemClick(catalog.getAdapter().getView(2, null, catalog), 2, 0);
        // Callers poll this recycler for the chapter's pages or its buy widget.
        return (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
    }

    /** 第1话 scrolled on past its last page goes on to 第2话's first page (the reader stopped at the chapter's end). */
    @Test
    public void scrollingPastAChaptersLastPageOpensTheNext() throws Exception {
        CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100401-1.png")));
        // The pages need real sizes before scrollBy, or there is nothing to scroll past.
        MediaScreensTest.onThePhonesScreen(comic.getWindow().getDecorView());
        // 5000 pixels runs beyond 第1话's pages, so the reader must move on to the next chapter
        // rather than stop.
        pages.scrollBy(0, 5000);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100402-1.png")));
    }

    /** With auto-buy on, as a new install has it, a member with 100 coins opens 第3话 at its pages, 20 coins taken. */
    @Test
    public void autoBuyOpensAPricedChapterAtItsPages() throws Exception {
        User me = loggedInMember(100);
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        final RecyclerView pages = thirdChapter(comic);
        assertTrue(laidOutTexts(pages), idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100403-1.png")));
        // 100 coins less the chapter's 20 gives 80.
        assertEquals(80, me.coin);
    }

    /** 第2话 downloaded with 批量下载 reads with the server stopped. */
    @Test
    public void aDownloadedChapterReadsWithoutTheServer() throws Exception {
        loggedInMember(0);
        CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        thirdChapter(comic);
        final BatchDownloadActivity batch = ComicJobsScreensTest.batchDownload(comic);
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        // Flat position 0 is the group row, which expands it. Its chapters then sit at 1 to 3, so
        // 2 picks 第2话.
        chapters.performItemClick(null, 0, 0);
        chapters.performItemClick(null, 2, 0);
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        // The download is done once this page's file holds bytes.
        final File lastPage = new File(PathUtil.getBookOnlinePath("1004") + "100402-3.png_jpgx");
        assertTrue(idleUntil(() -> lastPage.length() > 0));
        backend.stop();
        // A new reader from the same intent, with the server stopped, can only show pages from the
        // downloaded files.
        CartoonReadingActivity again = Robolectric.buildActivity(CartoonReadingActivity.class, comic.getIntent()).setup().get();
        final ListView catalog = (ListView) again.findViewById(R.id.cartoon_reading_menu_catalog_list);
        final RecyclerView pagesAgain = (RecyclerView) again.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> rows(catalog).contains("第2话 午睡")));
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(again).endsWith("comic/100402-1.png")));
        // Each poll lays the screen out again so the recycler binds a row whose image can be
        // checked.
        assertTrue(idleUntil(() -> {
            MediaScreensTest.onThePhonesScreen(again.getWindow().getDecorView());
            return pagesAgain.getChildCount() > 0
                    && ((ImageView) pagesAgain.getChildAt(0).findViewById(R.id.item_cartoon_pager_image_ver)).getDrawable() != null;
        }));
    }

    /**
     * With 5 coins, a 600金币 recharge paid with 支付宝 from 第3话's buy widget (余额不足,充值并购买) shows 第3话, bought
     * (the widget stayed, with its old balance and its recharge button).
     */
    @Test
    public void aRechargePaidFromTheBuyWidgetShowsTheChapter() throws Exception {
        User me = loggedInMember(5);
        AppPreferences.setLastPayType(PayChannel.alipay);
        CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        final RecyclerView pages = thirdChapter(comic);
        assertTrue(laidOutTexts(pages), idleUntil(() -> laidOutTexts(pages).contains("余额不足,充值并购买|")));
        // Drains intents started earlier, so the next one taken is the recharge the click starts.
        while (shadowOf(comic).getNextStartedActivity() != null) {
        }
        withText(pages, "余额不足,充值并购买").performClick();
        // peek waits without consuming the intent that firstLevelPaid needs.
        assertTrue(idleUntil(() -> shadowOf(comic).peekNextStartedActivity() != null));
        WalletScreensTest.firstLevelPaid(shadowOf(comic).getNextStartedActivity(), me);
        assertTrue(laidOutTexts(pages), idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100403-1.png")));
        // 5 coins plus the 600 recharged, less 20 for 第3话, gives 585.
        assertEquals(585, me.coin);
    }
}
