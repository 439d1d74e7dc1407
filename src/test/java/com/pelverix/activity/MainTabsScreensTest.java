package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import com.pelverix.fragment.BookCityFragment;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The main screen's tabs, the shelf's add menu, bookmarks, the widget and logout, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** The tab bar's entry of the page: the host keeps the tabs' views itself. */
    private static View tab(TabHost host, Class<?> page) {
        ShadowTabHost tabs = Shadow.extract(host);
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(page.getSimpleName()))).getIndicatorAsView();
    }

    /** Whether the tab's page is the one that shows. */
    private static boolean shows(MainActivity main, Class<?> page) {
        android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag(page.getSimpleName());
        return f != null && f.isVisible();
    }

    @Test
    public void tappingATabOpensItsOwnPage() throws Exception {
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        assertTrue(shows(main, BookShelfFragment.class));
        tab(host, BookCityFragment.class).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shows(main, BookCityFragment.class) && !shows(main, BookShelfFragment.class)));
        tab(host, UserCenterFragment.class).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shows(main, UserCenterFragment.class) && !shows(main, BookCityFragment.class)));
        tab(host, BookShelfFragment.class).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shows(main, BookShelfFragment.class)));
    }
}
