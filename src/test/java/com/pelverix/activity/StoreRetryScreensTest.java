package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.api.ConfigManager;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store: its lists and pages once the network fails and comes back, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreRetryScreensTest extends ScreenServer {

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

    /** The store's 分类, 按最新 picked: a finger pushing its books up scrolls the filters away, and the title then sums them up until a tap on it brings them back (the filters stood fixed). */
    @Test
    public void aCategorysFiltersScrollAwayIntoItsTitle() throws Exception {
        MainActivity main = store();
        StoreDetailScreensTest.tap(main.findViewById(R.id.fg_book_city_view_pager), "分类");
        ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View screen = category.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(screen).contains("按最新")));
        withText(screen, "按最新").performClick();
        assertTrue(idleUntil(() -> shownTexts(screen).contains("铁甲少年")));
        assertEquals("科幻", text(category, R.id.act_classify_bar_title));
        int[] at = new int[2];
        View list = category.findViewById(R.id.act_classify_recycler_view);
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = screen.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y - i * 15, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - 300, 0));
        MainScreensTest.idle(1000);
        assertEquals("按最新", text(category, R.id.act_classify_bar_title));
        // a tap on that title brings the filters back
        category.findViewById(R.id.act_classify_bar_middle).performClick();
        MainScreensTest.idle(1000);
        assertEquals("科幻", text(category, R.id.act_classify_bar_title));
    }
}
