package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.cartoon.PagerViewHolder;
import com.pelverix.model.Book;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.User;

/** Comics: 猫咪日记 found with the store's search, opened from the shelf at the page left, its buy widget's auto-buy, a page reloaded, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicShelfScreensTest extends ScreenServer {

    @Before
    public void returningUser() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
        registerAuthenticator();
        // as on a new start: no comic page kept in memory by an earlier test's reader
        ReflectionHelpers.setStaticField(PagerViewHolder.class, "memoryCache", null);
    }

    /** The place of the first page shown in the comic reader, laid out at the phone's size. */
    static int firstPageShown(CartoonReadingActivity comic) {
        MediaScreensTest.onThePhonesScreen(comic.getWindow().getDecorView());
        RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        return ((LinearLayoutManager) pages.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The picture of the first page shown. */
    private static ImageView firstPicture(RecyclerView pages) {
        return (ImageView) pages.getChildAt(0).findViewById(R.id.item_cartoon_pager_image_ver);
    }

    /** 猫咪 searched from the store: 阅读 on its result opens 猫咪日记 in the comic reader. */
    @Test
    public void aComicsReadInTheSearchResultsOpensTheComicReader() throws Exception {
        MainActivity main = store();
        main.findViewById(R.id.fg_book_city_search_iv).performClick();
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("猫咪");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("猫咪日记|小团子|")));
        withText(results, "阅读").performClick();
        assertTrue(idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null));
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(CartoonReadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1004", ((Book) next.getSerializableExtra("book")).getBookID());
    }

    /**
     * 猫咪日记, kept on the shelf and left at 第2话's second page: its row shows 已读:55.6% (it stayed at 已读:0.0%, the comic
     * reader saved its place without it), and opens the comic at that page again.
     */
    @Test
    public void aComicLeftAtAPageOpensThereFromTheShelf() throws Exception {
        new AddBookTask(RuntimeEnvironment.getApplication(), "1004", true).call();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("猫咪日记")));
        StartPathsScreensTest.rowOf(books, "猫咪日记").performClick();
        final ActivityController<CartoonReadingActivity> comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final ListView catalog = (ListView) comic.get().findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第2话 午睡")));
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic.get()).endsWith("comic/100402-1.png")));
        RecyclerView pages = (RecyclerView) comic.get().findViewById(R.id.act_cartoon_reading_recycler);
        ((LinearLayoutManager) pages.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        assertEquals(1, firstPageShown(comic.get()));
        comic.pause().stop().destroy();
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("|猫咪日记|最近阅读|小团子|已读:55.6%|")));

        StartPathsScreensTest.rowOf(books, "猫咪日记").performClick();
        final CartoonReadingActivity again = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(again).endsWith("comic/100402-1.png")));
        assertEquals(1, firstPageShown(again));
    }

    /** With auto-buy off, 自动购买下一话 ticked on 第3话's buy widget: 第3话 picked again in the menu is bought by itself and shows its pages. */
    @Test
    public void theBuyWidgetsAutoBuyTickBuysTheChapterWhenItOpensAgain() throws Exception {
        User me = loggedInMember(100);
        PathUtil.setOnLineAutoBuyFlag("1004", false);
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        final RecyclerView pages = ComicReadingScreensTest.thirdChapter(comic);
        assertTrue(laidOutTexts(pages), idleUntil(() -> laidOutTexts(pages).contains("自动购买下一话|")));
        StoreDetailScreensTest.tap(pages, "自动购买下一话");
        assertEquals(100, me.coin);
        ComicReadingScreensTest.thirdChapter(comic);
        assertTrue(laidOutTexts(pages), idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100403-1.png")));
        assertEquals(80, me.coin);
    }

    /** With auto-buy off and no coins, 第3话 bought by the member before (on the server) opens at its pages, not at its buy widget. */
    @Test
    public void aChapterBoughtBeforeOpensAtItsPages() throws Exception {
        User me = loggedInMember(0);
        backend.data.bought.put(me.id, new LinkedHashSet<String>(Arrays.asList("100403")));
        PathUtil.setOnLineAutoBuyFlag("1004", false);
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        ComicReadingScreensTest.thirdChapter(comic);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100403-1.png")));
    }

    /** 第1话's first page, which the server did not send, shows 加载失败，点击重新加载; tapped once the server has it, the page is drawn. */
    @Test
    public void aPageThatFailedToLoadIsDrawnWhenItsReloadIsTapped() throws Exception {
        backend.data.file("/GoodBooks/comic/100401-1.png", null, "image/png");
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        catalog.performItemClick(catalog.getAdapter().getView(0, null, catalog), 0, 0);
        final RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> firstPageShown(comic) == 0 && laidOutTexts(pages).contains("加载失败，点击重新加载")));
        backend.data.file("/GoodBooks/comic/100401-1.png", AccountMessagesScreensTest.png(0xFFFF0000), "image/png");
        withText(pages, "加载失败，点击重新加载").performClick();
        assertTrue(idleUntil(() -> firstPageShown(comic) == 0 && !laidOutTexts(pages).contains("加载失败")
                && firstPicture(pages).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) firstPicture(pages).getDrawable()).getBitmap().getPixel(5, 5) == 0xFFFF0000));
    }
}
