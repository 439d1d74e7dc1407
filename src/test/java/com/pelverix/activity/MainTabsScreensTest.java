package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;

import com.pelverix.R;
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

    private static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void theShelfsAddMenuNamesItsEntriesAndEachLeadsToItsScreen() throws Exception {
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        // The feed pool's guide, once tapped, opens the shelf's menu; its 导入书籍 opens the add menu.
        shelf.showFeedGuideStep1();
        latestPopup().findViewById(R.id.pop_feed_guide_setp1_ll).performClick();
        View sort = latestPopup();
        assertEquals("编辑书架|导入书籍|养肥区|", shownTexts(sort));
        sort.findViewById(R.id.popup_book_sort_tv_sort_import_book).performClick();
        View menu = latestPopup();
        assertEquals("导入本机书籍|去书城下载更多|WiFi传书|从云书架导入|", shownTexts(menu));

        menu.findViewById(R.id.popup_book_shelf_add_import_local).performClick();
        assertEquals(FileBrowserActivity.class.getName(), MainScreensTest.next(main).getComponent().getClassName());
        menu.findViewById(R.id.popup_book_shelf_add_import_from_yun).performClick();
        assertEquals(UserCloudBookShelfCategoryActivity.class.getName(), MainScreensTest.next(main).getComponent().getClassName());
        menu.findViewById(R.id.popup_book_shelf_add_download_more).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shows(main, BookCityFragment.class)));
    }
}
