package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.task.SaveBooksTask2;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Counts the app shows after a user's action on another screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CountsScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
        AppPreferences.setHobbySelected2(true, "test");
    }

    /**
     * Today's reading: the first card's book, opened with 读读看 and put on the shelf there (as a reader's
     * 加入书架 saves it), counts in 今日已加入书架 on coming back, and still does when the page opens again
     * (the page counted only the books its own 加书架 added).
     */
    @Test
    public void aBookReadFromTodaysPageAndKeptCountsWhenThePageOpensAgain() throws Exception {
        ActivityController<TodayReadingActivity> page = Robolectric.buildActivity(TodayReadingActivity.class,
                TodayReadingActivity.getStartIntent(ctx)).setup();
        final View screen = page.get().getWindow().getDecorView();
        final ViewGroup gallery = (ViewGroup) page.get().findViewById(R.id.act_today_read_recycle_view);
        assertTrue(shownTexts(screen), idleUntil(() -> gallery.getChildCount() > 0 && shownTexts(screen).contains("|读读看|加书架|")));
        while (shadowOf(page.get()).getNextStartedActivity() != null) {
            // what the page started by itself
        }
        gallery.getChildAt(0).findViewById(R.id.item_today_read_reading).performClick();
        assertTrue(idleUntil(() -> shadowOf(page.get()).peekNextStartedActivity() != null));
        Intent opened = shadowOf(page.get()).getNextStartedActivity();
        assertTrue(new SaveBooksTask2(ctx, (Book) opened.getSerializableExtra("book"), true).call());
        page.pause().resume();
        // the page looks for the book on the shelf half a second after it shows again
        assertTrue(MainScreensTest.waitFor(() -> "1".equals(text(page.get(), R.id.act_today_read_add_tv))));

        final TodayReadingActivity again = Robolectric.buildActivity(TodayReadingActivity.class,
                TodayReadingActivity.getStartIntent(ctx)).setup().get();
        assertTrue(text(again, R.id.act_today_read_add_tv), MainScreensTest.waitFor(() -> "1".equals(text(again, R.id.act_today_read_add_tv))));
    }
}
