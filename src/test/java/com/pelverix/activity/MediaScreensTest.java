package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.PathUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;


/** Comics, audio books and downloads, from the screens that open them. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest extends ScreenServer {

    /** 猫咪日记 read from its detail page: the comic reader. */
    private CartoonReadingActivity comic() throws Exception {
        return Robolectric.buildActivity(CartoonReadingActivity.class, readComic()).setup().get();
    }

    /** The comic reader's start, as 猫咪日记's detail page asks for it. */
    private Intent readComic() throws Exception {
        return readFromItsPage("1004", "小团子");
    }

    /** The screen that the book's detail page opens with 阅读, once the page shows its author. */
    static Intent readFromItsPage(String bookId, String author) throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), bookId, "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains(author)));
        detail.findViewById(R.id.act_book_details_read).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    /** The playback service that the system started for the player last opened. */
    private ServiceController<AudioPlayService> service;

    /** 夜雨声's player, from its page, once its first episode plays (继续播放 on mobile data). */
    private ActivityController<AudioPlayActivity> player() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        final ActivityController<AudioPlayActivity> player = Robolectric.buildActivity(AudioPlayActivity.class, readFromItsPage("1005", "周野")).setup();
        service = Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        assertTrue(idleUntil(() -> shownTexts(player.get().getWindow().getDecorView()).contains("第一集 雨夜")));
        return player;
    }

    /**
     * Paused, and moved on to the middle of 第一集 by its seek bar, the episode goes on from there when the
     * player is opened again after its service stopped (it went back to where it was paused).
     */
    @Test
    public void aPlaceSoughtWhilePausedIsKept() throws Exception {
        ActivityController<AudioPlayActivity> player = player();
        View face = onThePhonesScreen(player.get().getWindow().getDecorView());
        withText(face, "暂停").performClick();
        drag(player.get(), (SeekBar) ((ViewGroup) withText(face, "10:00").getParent()).getChildAt(1), 0.05f, 0.5f);
        assertTrue(idleUntil(() -> shownTexts(face).contains("|05:0")));
        player.pause().stop().destroy();
        service.destroy();
        View again = player().get().getWindow().getDecorView();
        assertTrue(shownTexts(again), MainScreensTest.waitFor(() -> shownTexts(again).contains("|05:0")));
    }

    /** 定时's choices stand just above the 定时 button that opened them (they were at the screen's top). */
    @Test
    public void theSleepTimersChoicesStandAboveItsButton() throws Exception {
        AudioPlayActivity player = player().get();
        View timer = withText(onThePhonesScreen(player.getWindow().getDecorView()), "定时");
        int[] at = new int[2];
        timer.getLocationOnScreen(at);
        timer.performClick();
        View choices = onThePhonesScreen(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(at[1], choices.findViewById(R.id.popup_audio_play_custom_time_90).getBottom());
    }

    /** The comic's menu shows its back button, whose tap closes the menu. */
    @Test
    public void theComicMenusBackShowsAndClosesTheMenu() throws Exception {
        CartoonReadingActivity comic = comic();
        final DrawerLayout drawer = (DrawerLayout) comic.findViewById(R.id.act_cartoon_reading_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(MainScreensTest.waitFor(() -> drawer.isDrawerOpen(GravityCompat.START)));
        ImageView back = (ImageView) comic.findViewById(R.id.cartoon_reading_menu_back);
        assertNotNull(back.getDrawable());
        back.performClick();
        // each frame moves the closing drawer on, as the platform's drawing does
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        }));
    }

    /** The opened menu marks the chapter shown in its catalog, 第2话 once it is picked there. */
    @Test
    public void theComicMenuMarksTheChapterShown() throws Exception {
        CartoonReadingActivity comic = comic();
        final DrawerLayout drawer = (DrawerLayout) comic.findViewById(R.id.act_cartoon_reading_drawer);
        final ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第2话 午睡")));
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        }));
        final RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> pages.getAdapter().getItemCount() == 3));
        drawer.openDrawer(GravityCompat.START);
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }));
        int marked = comic.getResources().getColor(R.color.col_529bff);
        assertEquals(marked, ((TextView) withText(catalog.getAdapter().getView(1, null, catalog), "第2话 午睡")).getCurrentTextColor());
        assertNotEquals(marked, ((TextView) withText(catalog.getAdapter().getView(0, null, catalog), "第1话 早饭")).getCurrentTextColor());
    }

    /** 第1话 picked in the menu while 第2话 shows its last page opens at its first page, not scrolled down as far. */
    @Test
    public void aChapterPickedInTheMenuOpensAtItsFirstPage() throws Exception {
        CartoonReadingActivity comic = comic();
        final ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        final RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> rows(catalog).contains("第2话 午睡")));
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(idleUntil(() -> pages.getAdapter().getItemCount() == 3));
        onThePhonesScreen(comic.getWindow().getDecorView());
        pages.scrollBy(0, 5000);
        catalog.performItemClick(catalog.getAdapter().getView(0, null, catalog), 0, 0);
        assertTrue(idleUntil(() -> pages.getAdapter().getItemCount() == 2));
        onThePhonesScreen(comic.getWindow().getDecorView());
        assertEquals(0, pages.getChildAt(0).getTop());
    }

    /** A screen or popup laid out at the phone's size (320 by 470 pixels), as the platform draws it. */
    static View onThePhonesScreen(View face) {
        face.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        face.layout(0, 0, 320, 470);
        return face;
    }

    /** The comic menu's catalog marks the priced 第3话, not bought, with its money flag, which shows its picture. */
    @Test
    public void theComicCatalogMarksThePricedChapter() throws Exception {
        noBooksKept();
        CartoonReadingActivity comic = comic();
        final ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第3话 出门")));
        ImageView priced = (ImageView) catalog.getAdapter().getView(2, null, catalog).findViewById(R.id.item_cartoon_chapter_info_iv_money_flag);
        assertEquals(View.VISIBLE, priced.getVisibility());
        assertNotNull(priced.getDrawable());
        assertEquals(View.GONE, catalog.getAdapter().getView(1, null, catalog).findViewById(R.id.item_cartoon_chapter_info_iv_money_flag).getVisibility());
    }

    /** A comic's drawn page fills its row, as wide as the screen, and not a small square at its top. */
    @Test
    public void aComicsPageFillsTheScreensWidth() throws Exception {
        CartoonReadingActivity comic = comic();
        final RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        final View face = comic.getWindow().getDecorView();
        assertTrue(idleUntil(() -> {
            face.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            face.layout(0, 0, 480, 800);
            return firstPageDrawn(comic);
        }));
        View page = pages.getChildAt(0).findViewById(R.id.item_cartoon_pager_image_ver);
        assertEquals(480, page.getWidth());
        assertEquals(pages.getChildAt(0).getHeight(), page.getHeight());
    }

    /** A comic's pages seen once show again with the server out of reach: 第1话's first page is drawn from the device. */
    @Test
    public void aComicsPagesSeenOnceShowWithoutTheServer() throws Exception {
        noBooksKept();
        Intent open = readComic();
        ActivityController<CartoonReadingActivity> comic = Robolectric.buildActivity(CartoonReadingActivity.class, open).setup();
        assertTrue(idleUntil(() -> firstPageDrawn(comic.get())));
        comic.pause().stop().destroy();
        backend.stop();
        CartoonReadingActivity again = Robolectric.buildActivity(CartoonReadingActivity.class, open).setup().get();
        assertTrue(idleUntil(() -> firstPageDrawn(again)));
    }

    private static boolean firstPageDrawn(CartoonReadingActivity comic) {
        RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        return pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0).findViewById(R.id.item_cartoon_pager_image_ver)).getDrawable() != null;
    }

    /** 阅读 on an audio book's row in the store (夜雨声, 女频's 言情精选) opens its page, not the text reader showing its mp3's address. */
    @Test
    public void anAudioBooksReadButtonInTheStoreOpensItsPage() throws Exception {
        MainActivity main = store();
        withText(main.getWindow().getDecorView(), "女频").performClick();
        final View channel = main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(idleUntil(() -> laidOutTexts(channel).contains("雨夜里讲给你听的短故事。")));
        View row = withText(channel, "雨夜里讲给你听的短故事。");
        while (!shownTexts(row).contains("阅读|")) {
            row = (View) row.getParent();
        }
        withText(row, "阅读").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1005", next.getStringExtra("bookId"));
    }

    /** A shelf book's chapters kept by its reader are read later with the server out of reach: 第三章 loads from the device. */
    @Test
    public void aShelfBooksKeptChaptersAreReadWithoutTheServer() throws Exception {
        noBooksKept();
        loggedInMember(0);
        SpecialBookDetailsActivity list = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "s1")).setup().get();
        assertTrue(idleUntil(() -> list.findViewById(R.id.act_special_book_detail_bottom_adding).isEnabled()));
        list.findViewById(R.id.act_special_book_detail_bottom_adding).performClick();
        assertTrue(idleUntil(() -> shownTexts(list.findViewById(android.R.id.content)).contains("已加入书架|")));
        Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup();
        File third = new File(PathUtil.getOnlineDatPath("1001", "100103"));
        assertTrue(idleUntil(() -> third.length() > 10));
        backend.stop();
        BookReadingActivityNew again = Robolectric.buildActivity(BookReadingActivityNew.class, BookReadingActivityNew.createIntentByBookId(
                RuntimeEnvironment.getApplication(), "1001", false, "100103", -1)).setup().get();
        SimpleReaderView view = (SimpleReaderView) again.findViewById(R.id.act_book_reading_layout);
        assertTrue(idleUntil(() -> view.getCurPageInfo() != null && page(again).contains("航标里藏着一段很短的信号")));
    }
}
