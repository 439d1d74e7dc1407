package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pelverix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a user set on a screen, seen again once the app is closed and started anew, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestartScreensTest extends ScreenServer {

    private final ShelfJobsScreensTest shelf = new ShelfJobsScreensTest();

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
    }

    /** The shelf sorted by title (书名排序) in its edit bar lists its books in that order at the app's next start. */
    @Test
    public void theShelfsSortByTitleStaysAtTheNextStart() throws Exception {
        final MainActivity main = shelf.shelfWith("1007", "1008", "1006");
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        main.findViewById(R.id.fg_book_shelf_sort_name).performClick();
        assertTrue(idleUntil(() -> "书名排序".equals(text(main, R.id.fg_book_shelf_sort_name))));
        main.finish();

        // started anew: the app's handles to its preferences and database dropped
        new MainScreensTest().newInstall();
        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) again.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(laidOutTexts(books), MainScreensTest.waitFor(() -> laidOutTexts(books).contains(
                "|古城往事|江南客|已读:0.0%|海边的书店|宋知|已读:0.0%|铁甲少年|韩山|已读:0.0%|")));
    }
}
