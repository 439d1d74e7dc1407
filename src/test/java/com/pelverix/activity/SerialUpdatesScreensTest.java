package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A serial that waits for new chapters, as a reader meets it: the end page of a book still being
 * written puts it in 养肥区. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialUpdatesScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
    }

    /**
     * 铁甲少年, on the shelf and read past its last page: the end page shows it is still being written
     * and offers 加入养肥区; tapped, it is put in the pool, the button reads 查看养肥区 and opens the
     * pool, which lists it with no chapters yet; back on the shelf it is no longer listed.
     */
    @Test
    public void theEndPageOfASerialPutsItInTheFeedPool() throws Exception {
        assertEquals("铁甲少年添加成功", new AddBookTask(ctx, "1008", true).call());
        ActivityController<BookReadingActivityNew> reading = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(ctx, "1008")).setup();
        BookReadingActivityNew reader = reading.get();
        assertTrue(ReaderScreensTest.opened(reader, "废铁场"));
        for (int i = 0; i < 4 && shadowOf(reader).peekNextStartedActivity() == null; i++) {
            ReaderScreensTest.tapNextPage(reader);
        }
        BookReCommendationActivity end = Robolectric.buildActivity(BookReCommendationActivity.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup().get();
        View screen = end.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("返回书架||加入养肥区|")));
        ImageView status = (ImageView) end.findViewById(R.id.act_bk_rd_status);
        assertEquals(R.drawable.icon_read_complete_wait, shadowOf(status.getDrawable()).getCreatedFromResId());

        withText(screen, "加入养肥区").performClick();
        assertTrue(idleUntil(() -> "《铁甲少年》已添加到养肥区".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(laidOutTexts(screen), laidOutTexts(screen).contains("返回书架||查看养肥区|"));
        withText(screen, "查看养肥区").performClick();
        // the pool's guide was seen before
        AppPreferences.setShareFeedPoolGuide(true);
        BookFeedListActivity pool = Robolectric.buildActivity(BookFeedListActivity.class, MainScreensTest.next(end)).setup().get();
        View page = pool.findViewById(android.R.id.content);
        assertTrue(laidOutTexts(page), idleUntil(() -> laidOutTexts(page).contains("铁甲少年|韩山|已更新：0章|修改|")));

        withText(screen, "返回书架").performClick();
        // the main screen brought back clears the reader above it
        reading.pause().stop().destroy();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainScreensTest.next(end));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("宋知")));
        assertTrue(laidOutTexts(books), !laidOutTexts(books).contains("铁甲少年"));
    }
}
