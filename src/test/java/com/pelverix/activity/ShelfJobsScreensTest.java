package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;


/** The shelf's management jobs and the cloud shelf, each from the screen that starts it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
    }

    /** The shelf's list of the main screen. */
    RecyclerView books;

    /** The main screen, on a new install with the books added, once the shelf shows them (laid out whole). */
    MainActivity shelfWith(String... ids) throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        for (String id : ids) {
            new AddBookTask(RuntimeEnvironment.getApplication(), id, true).call();
        }
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(idleUntil(() -> laidOutTexts(books).contains("宋知")));
        return main;
    }

    /** The shelf's last tile, 加书籍, takes the user to the store. */
    @Test
    public void theShelfsAddBookTileOpensTheStore() throws Exception {
        final MainActivity main = shelfWith("1007");
        WrapRecyclerView list = (WrapRecyclerView) books;
        View tile = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - list.getFooterViewCount() - 1);
        ImageView add = (ImageView) ((ViewGroup) tile).getChildAt(0);
        assertEquals("加书籍", add.getContentDescription());
        assertNotNull(add.getDrawable());
        assertTrue(tile.getHeight() > 0);
        tile.performClick();
        assertTrue(idleUntil(() -> main.getCurrentTab() == 1));
    }

    /** The main screen's dialog fragment that shows a menu or list, or null. */
    static RecyclerView menu(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                return (RecyclerView) f.getView().findViewById(R.id.dialog_global_list_wrv);
            }
        }
        return null;
    }

    /** The visible row of the list that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        laidOutTexts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A group's long-press menu renames it, its name asked for under the dialog's title, and deletes it
     * without its books, which go back to the shelf; each dialog reads title, then its text, then its buttons.
     */
    @Test
    public void aGroupIsRenamedAndDeletedWithoutItsBooks() throws Exception {
        final MainActivity main = shelfWith("1007");
        row(books, "共3本").performLongClick();
        assertTrue(idleUntil(() -> menu(main) != null && row(menu(main), "重命名") != null));
        row(menu(main), "重命名").performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("重命名|Pelverix|取消|确定|", shownTexts(rename.getWindow().getDecorView()));
        ((EditText) rename.findViewById(R.id.dialog_content)).setText("馆藏");
        rename.findViewById(R.id.dialog_ok).performClick();
        assertTrue(idleUntil(() -> row(books, "馆藏|共3本") != null));

        row(books, "馆藏").performLongClick();
        assertTrue(idleUntil(() -> menu(main) != null && row(menu(main), "删除此分组(不包括书籍)") != null));
        row(menu(main), "删除此分组(不包括书籍)").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("提示|确认要删除馆藏这个分组吗？不包括该分组里面的书籍|取消|确定|", shownTexts(confirm.getWindow().getDecorView()));
        confirm.findViewById(R.id.dialog_ok).performClick();
        assertTrue(idleUntil(() -> row(books, "馆藏") == null && row(books, "星河旅人|林远") != null));
        assertTrue(MainScreensTest.shelfTitles().containsAll(Arrays.asList("海边的书店", "星辰之下", "星河旅人", "青山剑客")));
    }

    /**
     * A group opened, its books all checked (全选) and moved out to 根目录: back on the shelf they
     * stand on their own, and the emptied group reads 共0本 (it read 共null本).
     */
    @Test
    public void aGroupsBooksMovedOutLeaveItReadingNoBooks() throws Exception {
        final MainActivity main = shelfWith("1007");
        row(books, "共3本").performClick();
        // the shelf drops a load asked for while its own runs: its 加载中 dialog covers it till then
        assertTrue(idleUntil(() -> row(books, "林远") != null && row(books, "宋知") == null && !ShadowDialog.getLatestDialog().isShowing()));
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        main.findViewById(R.id.fg_book_shelf_select_all_item).performClick();
        main.findViewById(R.id.fg_book_shelf_move).performClick();
        assertTrue(idleUntil(() -> menu(main) != null && row(menu(main), "根目录") != null));
        row(menu(main), "根目录").performClick();
        // the move's own 移动 task closes that dialog, and the sort's end after the rows shows nothing
        Fragment shelf = main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        assertTrue(idleUntil(() -> row(books, "林远") == null && !(Boolean) ReflectionHelpers.getField(shelf, "loadingGroup")));
        main.findViewById(R.id.fg_book_shelf_finished).performClick();
        main.findViewById(R.id.fg_book_shelf_back_icon).performClick();
        assertTrue(laidOutTexts(books), idleUntil(() -> row(books, "林远") != null && row(books, "宋知") != null));
        assertTrue(laidOutTexts(books), idleUntil(() -> row(books, "Pelverix|共0本|") != null));
    }

    /** A PDF imported to the shelf opens, tapped, in the PDF screen (it opened in the text reader). */
    @Test
    public void anImportedPdfOpensFromTheShelfInThePdfScreen() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "atlas.pdf");
        pdf.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(pdf);
        out.write(MainScreensTest.bookText("%PDF-1.4 "));
        out.close();
        importBook(pdf);
        final MainActivity main = shelfWith("1007");
        assertTrue(idleUntil(() -> row(books, "atlas") != null));
        row(books, "atlas").performClick();
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(PDFBrowseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A shelf book read half-way on another device: once the cloud shelf has synced this phone's
     * reading, the book reopens where the other device left it.
     */
    @Test
    public void theCloudShelfBringsDownAShelfBooksReadingFromAnotherDevice() throws Exception {
        cloudShelfSyncedWithAnotherDevice();
        assertTrue(idleUntil(() -> ReadRecordDao.getReadRecordDao().getReadRecord("1008") != null));
        final BookReadingActivityNew book = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1008")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(book, "机甲的眼睛亮起来"));
    }

    /** 1007 and 1008 on the shelf, 1008 read half-way on another device: 我的云书架 opened, once its sync is done. */
    void cloudShelfSyncedWithAnotherDevice() throws Exception {
        CloudSyncScreensTest.readToItsSecondChapterElsewhere(backend, memberWhoReadElsewhere());
        shelfWith("1007", "1008");
        // this phone's own reading, which the cloud shelf hands up first
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1007")).setup();
        assertTrue(idleUntil(() -> ReadRecordDao.getReadRecordDao().getReadRecord("1007") != null));
        reader.pause().stop().destroy();

        Robolectric.buildActivity(UserCloudBookShelfCategoryActivity.class).setup();
        assertTrue(idleUntil(() -> "自动同步已完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }
}
