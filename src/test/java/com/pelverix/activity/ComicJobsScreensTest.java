package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Comics, second pass: 猫咪日记 from its detail page, its reader's menu, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicJobsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
    }

    /** 猫咪日记's reader, opened with 阅读 on its detail page, once its menu lists the chapters, laid out at the phone's size. */
    private static CartoonReadingActivity comicWithItsMenu() throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1004", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("小团子")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        final ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第3话 出门")));
        View face = comic.getWindow().getDecorView();
        face.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        face.layout(0, 0, 320, 470);
        return comic;
    }

    /** In portrait the menu's chapter list runs down to the menu's bottom (the landscape reader's empty chapter grid took the lower half). */
    @Test
    public void theComicMenusChapterListRunsDownTheWholeMenu() throws Exception {
        CartoonReadingActivity comic = comicWithItsMenu();
        View menu = comic.findViewById(R.id.act_cartoon_reading_menu);
        assertEquals(menu.getHeight(), comic.findViewById(R.id.cartoon_reading_menu_catalog_list).getBottom());
    }
}
