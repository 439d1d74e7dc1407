/*
 * Starts the main screen as a returning user and checks its bottom tab bar against the display. It
 * checks that the bar sits flush with the screen's bottom, below the page area. It also checks
 * that it holds four tabs whose labels, text sizes and widths meet the expected values, and that
 * only the first tab's icon is drawn in its selected colour. Two helpers turn views into screen
 * rectangles and sample one pixel of whatever bitmap a drawable is currently showing, so selection
 * is read from the drawn colour.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's bottom tab bar, as the app starts it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainTabBarScreensTest extends ScreenServer {

    /**
     * Runs before every test, so each one starts with the hobby-selected preference set to true.
     */
    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /**
     * Builds the view's rectangle from its on-screen origin plus its laid-out size, with right and
     * bottom exclusive. For example, origin (0, 1800) and size 1080x120 give Rect(0, 1800, 1080,
     * 1920). A view that has not been laid out has zero size and yields an empty rectangle.
     */
    private static Rect onScreen(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    /**
     * getCurrent on a StateListDrawable returns the child picked for the current state, so two
     * results differ only when the states draw different bitmaps. A child that is not a
     * BitmapDrawable throws ClassCastException.
     */
    private static int colour(Drawable d) {
        return ((BitmapDrawable) d.getCurrent()).getBitmap().getPixel(12, 12);
    }

    @Test
    public void theTabBarShowsItsFourTabsWithIconAndWordWithinTheScreen() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        TabWidget bar = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        // The bar is the bottom of the screen, below the page.
        Rect barRect = onScreen(bar);
        // Equal bottoms mean the bar ends exactly at the display's last row.
        assertEquals(screen.bottom, barRect.bottom);
        // The bar's top may not rise above the content frame's bottom, so the bar never overlaps
        // the page.
        assertTrue(barRect.top >= onScreen(main.findViewById(android.R.id.tabcontent)).bottom);
        String[] words = {"书架", "精选", "充值", "我的"};
        // The count is checked first so the loop's getChildTabViewAt stays within the tabs, and
        // the words' order is the tabs' order.
        assertEquals(words.length, bar.getTabCount());
        for (int i = 0; i < words.length; i++) {
            View tab = bar.getChildTabViewAt(i);
            TextView word = (TextView) tab.findViewById(R.id.item_tab_tv);
            ImageView icon = (ImageView) tab.findViewById(R.id.item_tab_iv);
            Rect tabRect = onScreen(tab);
            assertEquals(words[i], word.getText().toString());
            // scaledDensity converts sp to pixels, so this demands at least 10sp; at a
            // scaledDensity of 3.0 that means 30px or more.
            assertTrue(word.getTextSize() >= 10 * dm.scaledDensity);
            // A fifth of the width leaves room for four tabs; on a 1080px screen each tab needs at
            // least 216px. The rectangle is printed if the check fails.
            assertTrue(tabRect.toString(), tabRect.width() >= screen.width() / 5 && screen.contains(tabRect) && barRect.contains(tabRect));
            assertTrue(tabRect.contains(onScreen(word)) && tabRect.contains(onScreen(icon)) && icon.getHeight() > 0);
            // The current tab (the shelf) shows its icon in another colour than when it is not selected.
            StateListDrawable states = (StateListDrawable) icon.getDrawable();
            // The empty state set selects the entry used when no state applies. Its colour differs
            // from the current one only for a selected icon, and this must hold for tab 0 alone.
            assertEquals(i == 0, colour(states) != colour(states.getStateDrawable(states.findStateDrawableIndex(new int[0]))));
        }
    }
}
