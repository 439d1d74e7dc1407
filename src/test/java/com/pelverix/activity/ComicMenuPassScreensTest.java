package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.pelverix.cartoon.PagerViewHolder;
import com.pelverix.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The comic reader's modes and its menu, reached from a comic's page, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicMenuPassScreensTest extends ScreenServer {

    @Before
    public void returningUser() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
        ReflectionHelpers.setStaticField(PagerViewHolder.class, "memoryCache", null);
    }

    /** The comic reader's orientation is kept in the preferences, which outlive a test. */
    @After
    public void portraitAgain() {
        AppPreferences.setCartoonScreenOrientation(true);
    }

    /**
     * 猫咪日记 opened with 阅读 on its page, once its first page shows, with comics set to landscape (as the H5 comic
     * reader's 横竖屏 button leaves them) on a phone turned as the reader asks.
     */
    static CartoonReadingActivity inLandscape() throws Exception {
        AppPreferences.setCartoonScreenOrientation(false);
        RuntimeEnvironment.setQualifiers("+land");
        final CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                MediaScreensTest.readFromItsPage("1004", "小团子")).setup().get();
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100401-1.png")));
        return comic;
    }

    /** A comic read in landscape stays in landscape (the reader asked for it, then the app's portrait lock turned it back). */
    @Test
    public void aComicSetToLandscapeOpensInLandscape() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, inLandscape().getRequestedOrientation());
    }
}
