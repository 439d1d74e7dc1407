package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The book-end page, the VIP zone and today's reading, as a user meets them, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EndVipTodayScreensTest extends ScreenServer {

    @Before
    public void installed() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** A finger's tap on the view, given to the list that holds it, as a screen gets it. */
    private static void touch(View list, View on) {
        int[] l = new int[2];
        int[] v = new int[2];
        list.getLocationInWindow(l);
        on.getLocationInWindow(v);
        float x = v[0] - l[0] + on.getWidth() / 2f;
        float y = v[1] - l[1] + on.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Today's reading: 加书架 tapped on the middle card adds its book and opens nothing (it opened the book too); a tap on the card's cover opens it, once. */
    @Test
    public void todaysAddToShelfAddsAndACardsTapOpensItsBookOnce() throws Exception {
        loggedInMember(0);
        final TodayReadingActivity today = Robolectric.buildActivity(TodayReadingActivity.class,
                TodayReadingActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = today.getWindow().getDecorView();
        View gallery = today.findViewById(R.id.act_today_read_recycle_view);
        // the server's book of the day changes with the date: the first card is followed, whichever it is
        assertTrue(shownTexts(screen), idleUntil(() -> ((ViewGroup) gallery).getChildCount() > 0 && shownTexts(screen).contains("|读读看|加书架|")));
        while (shadowOf(today).getNextStartedActivity() != null) {
            // the login's own screens
        }
        View card = ((ViewGroup) gallery).getChildAt(0);
        String title = ((android.widget.TextView) card.findViewById(R.id.item_today_read_title)).getText().toString();
        touch(gallery, card.findViewById(R.id.item_today_read_add_shelf));
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("今日已加入书架|1|0|" + title + "|")
                && shownTexts(card).contains(title + "|") && shownTexts(card).contains("|读读看|已添加|")));
        assertNull(shadowOf(today).getNextStartedActivity());
        touch(gallery, card.findViewById(R.id.item_today_read_iv));
        assertTrue(idleUntil(() -> shadowOf(today).peekNextStartedActivity() != null));
        MainScreensTest.idle(1000);
        String id = shadowOf(today).getNextStartedActivity().getStringExtra("book_id");
        assertEquals(title, server.Books.book(backend.data, id).get("title").getAsString());
        assertNull(shadowOf(today).getNextStartedActivity());
    }
}
