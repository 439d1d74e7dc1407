package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Comics and downloads, from the screens that open them. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest extends ScreenServer {

    /** 猫咪日记 read from its detail page: the comic reader. */
    private CartoonReadingActivity comic() throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1004", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("小团子")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        return Robolectric.buildActivity(CartoonReadingActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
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
}
