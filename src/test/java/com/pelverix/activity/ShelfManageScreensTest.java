package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The shelf's management from the main screen on the server stand-in: its buttons, edit mode and groups. */
@RunWith(RobolectricTestRunner.class)
public class ShelfManageScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
    }

    /** The shelf's jobs: the main screen started with books, and the shelf's list. */
    private final ShelfJobsScreensTest shelf = new ShelfJobsScreensTest();

    /** The name of the screen that the main screen started last. */
    private static String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The shelf's picture buttons each carry the word of what a tap does (they were unnamed
     * placeholders): 搜索, 阅读记录, 签到, 返回 out of a group, 编辑书架, and in edit mode 加入养肥区.
     */
    @Test
    public void theShelfsPictureButtonsNameWhatTheirTapsDo() throws Exception {
        final MainActivity main = shelf.shelfWith("1007");
        View screen = main.findViewById(android.R.id.content);
        ImageButtonLabelsScreensTest.tapImage(screen, "搜索");
        assertEquals(BookSearchActivity.class.getName(), started(main));
        ImageButtonLabelsScreensTest.tapImage(screen, "阅读记录");
        assertEquals(MyReadingRecordActivity.class.getName(), started(main));
        ImageButtonLabelsScreensTest.tapImage(screen, "签到");
        assertEquals(SignDetailActivity.class.getName(), started(main));

        StartPathsScreensTest.rowOf(shelf.books, "共3本").performClick();
        assertTrue(idleUntil(() -> laidOutTexts(shelf.books).contains("林远") && !laidOutTexts(shelf.books).contains("宋知")));
        ImageButtonLabelsScreensTest.tapImage(screen, "返回");
        assertTrue(idleUntil(() -> laidOutTexts(shelf.books).contains("宋知")));

        ImageButtonLabelsScreensTest.tapImage(screen, "编辑书架");
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        ImageButtonLabelsScreensTest.tapImage(screen, "加入养肥区");
        assertTrue(idleUntil(() -> "请先选择书籍".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * A finished serial's long-press menu offers no 加入养肥区, as edit mode refuses the book for being
     * finished (the menu offered it, and the book went into the pool that waits for new chapters).
     */
    @Test
    public void aFinishedSerialIsNotOfferedToTheFeedPool() throws Exception {
        // 1001, a finished serial of the built-in group, read in the reader; then its group opened
        AppPreferences.setHobbySelected2(true, "test");
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup();
        assertTrue(idleUntil(() -> ReadRecordDao.getReadRecordDao().getReadRecord("1001") != null));
        reader.pause().stop().destroy();
        final MainActivity main = shelf.shelfWith("1007");
        StartPathsScreensTest.rowOf(shelf.books, "共3本").performClick();
        assertTrue(idleUntil(() -> laidOutTexts(shelf.books).contains("林远")));
        StartPathsScreensTest.rowOf(shelf.books, "林远").performLongClick();
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) != null && laidOutTexts(ShelfJobsScreensTest.menu(main)).contains("分享")));
        assertEquals("阅读|查看详情|删除此书|移动至其它分组|分享|", laidOutTexts(ShelfJobsScreensTest.menu(main)));
        withText(ShelfJobsScreensTest.menu(main).getRootView(), "取消").performClick();
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) == null));

        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        StartPathsScreensTest.rowOf(shelf.books, "林远").performClick();
        main.findViewById(R.id.fg_book_shelf_add_feed_iv).performClick();
        assertTrue(idleUntil(() -> "《星河旅人》已经完结了，不能加入养肥区哦".equals(ShadowToast.getTextOfLatestToast())));
    }
}
