package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.cartoon.PagerViewHolder;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Comics and audio books left part way and opened again from the reading record and their detail page, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaResumeScreensTest extends ScreenServer {

    private ActivityController<AudioPlayActivity> player;

    private ServiceController<AudioPlayService> service;

    /** The player and its service outlive a test unless closed (the service's instance is static). */
    @After
    public void closePlayer() {
        AudioJobsScreensTest.close(player, service);
    }

    @Before
    public void returningUser() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
        ReflectionHelpers.setStaticField(PagerViewHolder.class, "memoryCache", null);
    }

    /**
     * 猫咪日记, kept on the shelf, left at 第2话's second picture: 阅读记录's row opens its page, whose 阅读 opens the reader there again,
     * with 第2话 marked in its menu.
     */
    @Test
    public void aComicLeftAtALaterChapterOpensThereFromTheReadingRecord() throws Exception {
        new AddBookTask(RuntimeEnvironment.getApplication(), "1004", true).call();
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100402-1.png")));
        RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        ((LinearLayoutManager) pages.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        assertEquals(1, ComicShelfScreensTest.firstPageShown(comic));
        ReflectionHelpers.callInstanceMethod(comic, "onPause");
        comic.finish();

        final BookDetailsActivity detail = readFromTheReadingRecord("猫咪日记|", "猫咪日记", "小团子");
        final CartoonReadingActivity again = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(again).endsWith("comic/100402-1.png")));
        assertEquals(1, ComicShelfScreensTest.firstPageShown(again));
        ListView chapters = (ListView) again.findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(chapters).contains("第2话")));
        ListView marked = ComicCatalogScreensTest.openedCatalog(again);
        int blue = again.getResources().getColor(R.color.col_529bff);
        assertEquals(blue, ((TextView) marked.getChildAt(1).findViewById(R.id.item_cartoon_chapter_info_tv)).getCurrentTextColor());
        assertNotEquals(blue, ((TextView) marked.getChildAt(0).findViewById(R.id.item_cartoon_chapter_info_tv)).getCurrentTextColor());
    }

    /**
     * The app started, 阅读记录 listing the row, the title tapped there, and, once the book's page
     * that it opens shows the text, that page's read button tapped: the page, which starts the reader.
     */
    private static BookDetailsActivity readFromTheReadingRecord(String listed, String title, final String shown) throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        MyReadingRecordActivity record = HistoryJobsScreensTest.readingRecordListing(main, listed);
        StoreDetailScreensTest.tap(record.getWindow().getDecorView(), title);
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                shadowOf(record).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains(shown)));
        detail.findViewById(R.id.act_book_details_read).performClick();
        return detail;
    }

    /**
     * 夜雨声, kept on the shelf, paused a minute and a half into 第二集 and closed: 阅读记录's row opens its page, whose 播放 opens
     * the player at 第二集 where it stopped, that place kept; 上一集 plays 第一集 from its start, and again on 第一集 keeps it.
     */
    @Test
    public void anAudioBookStoppedMidEpisodeOpensThereFromTheReadingRecord() throws Exception {
        new AddBookTask(RuntimeEnvironment.getApplication(), "1005", true).call();
        AudioJobsScreensTest listened = new AudioJobsScreensTest();
        final View first = listened.player(600000).getWindow().getDecorView();
        withText(first, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(first).contains("第二集 灯下|00:0")));
        MainScreensTest.idle(90000);
        withText(first, "暂停").performClick();
        assertTrue(shownTexts(first), idleUntil(() -> shownTexts(first).contains("第二集 灯下|01:") && shownTexts(first).contains("|播放|")));
        listened.closePlayer();

        final BookDetailsActivity detail = readFromTheReadingRecord("夜雨声|周野|", "夜雨声", "周野");
        player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        Intent started = null;
        for (int i = 0; i < 20 && (started == null || !AudioPlayService.class.getName().equals(started.getComponent().getClassName())); i++) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        service = Robolectric.buildService(AudioPlayService.class, started).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        final View face = player.get().getWindow().getDecorView();
        // the saved place is sought with the clock moving
        assertTrue(shownTexts(face), MainScreensTest.waitFor(() -> shownTexts(face).contains("第二集 灯下|01:")));
        // and kept there for the next opening (the player was ready before it stood there, and 0 was kept)
        ReadRecord kept = ReadRecordDao.getReadRecordDao().getReadRecord("1005");
        assertTrue(kept.getChapterIndex() + "@" + kept.getPosition(), kept.getChapterIndex() == 1 && kept.getPosition() >= 90000);
        withText(face, "上一集").performClick();
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第一集 雨夜|00:0")));
        withText(face, "上一集").performClick();
        MainScreensTest.idle(2000);
        assertTrue(shownTexts(face), shownTexts(face).contains("第一集 雨夜|00:0"));
    }
}

