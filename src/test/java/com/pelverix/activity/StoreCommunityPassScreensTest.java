package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The store's channel page, book page and community screens, run as a user runs them on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreCommunityPassScreensTest extends ScreenServer {

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** The channel page (the store's 排行) turned on its side shows its cards once, not a second page of them over the first. */
    @Test
    public void theChannelPageTurnedShowsItsCardsOnce() throws Exception {
        ActivityController<HotActivity> controller = Robolectric.buildActivity(HotActivity.class, StoreCardsScreensTest.storeIcon("排行")).setup();
        final View first = controller.get().getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(first).contains("热门推荐|更多|")));
        controller.recreate();
        final HotActivity turned = controller.get();
        final View screen = turned.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("热门推荐|更多|")));
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.act_hot_root_layout)).getChildCount());
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }
}
