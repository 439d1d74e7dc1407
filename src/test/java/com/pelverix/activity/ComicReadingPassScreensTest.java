package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Comics, fourth pass: 猫咪日记 read on from chapter to chapter, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicReadingPassScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
    }

    /** 第1话 scrolled on past its last page goes on to 第2话's first page (the reader stopped at the chapter's end). */
    @Test
    public void scrollingPastAChaptersLastPageOpensTheNext() throws Exception {
        CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100401-1.png")));
        MediaScreensTest.onThePhonesScreen(comic.getWindow().getDecorView());
        pages.scrollBy(0, 5000);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100402-1.png")));
    }
}
