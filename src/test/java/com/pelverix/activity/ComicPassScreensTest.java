package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Comics, third pass: 猫咪日记 read from the shelf, its place kept, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicPassScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
    }

    /**
     * 猫咪日记, kept on the shelf, opened from it and read on at 第2话 (picked in its menu): the shelf shows the share of the
     * comic read (it stayed at 已读:0.0%, the comic reader saved its place without it), and the comic opens there again.
     */
    @Test
    public void aComicReadOnShowsItsProgressOnTheShelf() throws Exception {
        new AddBookTask(RuntimeEnvironment.getApplication(), "1004", true).call();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("猫咪日记")));
        StartPathsScreensTest.rowOf(books, "猫咪日记").performClick();
        ActivityController<CartoonReadingActivity> comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final ListView catalog = (ListView) comic.get().findViewById(R.id.cartoon_reading_menu_catalog_list);
        final RecyclerView pages = (RecyclerView) comic.get().findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> rows(catalog).contains("第2话 午睡")));
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(idleUntil(() -> pages.getAdapter().getItemCount() == 3));
        MediaScreensTest.onThePhonesScreen(comic.get().getWindow().getDecorView());
        comic.pause().stop().destroy();
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("|猫咪日记|最近阅读|小团子|已读:44.4%|")));

        StartPathsScreensTest.rowOf(books, "猫咪日记").performClick();
        CartoonReadingActivity again = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView pagesAgain = (RecyclerView) again.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> pagesAgain.getAdapter().getItemCount() == 3));
    }
}
