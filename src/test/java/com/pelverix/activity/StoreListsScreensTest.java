package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's lists: book lists opened from the 书单 screen, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreListsScreensTest extends ScreenServer {

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** A reader not logged in opens a list from 书单: its page offers 去打赏 (the list came as the reader's own, which hid it). */
    @Test
    public void aBookListOpenedFromTheListsOffersItsReward() throws Exception {
        SpecialBookListActivity lists = Robolectric.buildActivity(SpecialBookListActivity.class,
                SpecialBookListActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = lists.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("夜读经典")));
        StoreDetailScreensTest.tap(screen, "夜读经典");
        final SpecialBookDetailsActivity list = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                shadowOf(lists).getNextStartedActivity()).setup().get();
        final View page = list.getWindow().getDecorView();
        // the list's page, its reward row once its rewards are asked
        assertTrue(laidOutTexts(page), MainScreensTest.waitFor(() -> laidOutTexts(page).contains("睡前读几页的老书")
                && laidOutTexts(page).contains("|去打赏|") && laidOutTexts(page).contains("|我要打赏|")));
    }
}
