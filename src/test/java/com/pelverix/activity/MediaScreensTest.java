package com.pelverix.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;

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
}
