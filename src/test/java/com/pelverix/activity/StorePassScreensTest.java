package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.api.ConfigManager;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store, a further pass: its lists and pages once the network fails and comes back, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorePassScreensTest extends ScreenServer {

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** A card's 更多 opened while the server can't be reached shows 重试; once it can, 重试 lists the card's books (it left the list empty). */
    @Test
    public void aCardsMoreListShowsItsBooksAfterARetry() throws Exception {
        MainActivity main = store();
        View pager = main.findViewById(R.id.fg_book_city_view_pager);
        ConfigManager.setServerUrl("http://localhost:1/");
        StoreDetailScreensTest.tap(pager, "更多");
        final BookListActivity more = Robolectric.buildActivity(BookListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View screen = more.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("重试")));
        ConfigManager.setServerUrl(backend.url());
        StoreDetailScreensTest.tap(screen, "重试");
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("星河旅人")));
    }
}
