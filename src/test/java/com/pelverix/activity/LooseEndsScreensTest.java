package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.db.DBHelper;
import com.pelverix.model.Book;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs left over by the last fixes, each run from its screen: the upload screen's search, the shelf's update marks. */
@RunWith(RobolectricTestRunner.class)
public class LooseEndsScreensTest extends ScreenServer {

    /**
     * The temporary folder holds the imported book files and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * Writes the text as UTF-8 into a new file of the temporary folder and imports it; the lists
     * below find these books by their file names without the extension.
     */
    private Book imported(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return importBook(file);
    }

    @Test
    public void aBookUploadedAfterACancelledSearchMovesToTheUploaded() throws Exception {
        member("13800000021");
        imported("harbor.txt", "第一章 港口\n船在黎明前靠岸。\n");
        imported("meadow.txt", "第一章 草地\n风吹过草地。\n");
        UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, UserUploadActivity.newIntent(ctx, 0)).setup().get();
        ((ViewPager) upload.findViewById(R.id.act_user_upload_viewPager)).setCurrentItem(1);
        final ListView waiting = (ListView) upload.findViewById(R.id.act_user_wait_upload_list_view);
        // rows, and the loading dialog closed: the search entry answers 请稍等 until the load has ended
        assertTrue(idleUntil(() -> rows(waiting).contains("harbor") && rows(waiting).contains("meadow")
                && !ShadowDialog.getLatestDialog().isShowing()));

        // The search entry opens the search bar; typing harbor and tapping the search icon narrows
        // the waiting list to one row.
        upload.findViewById(R.id.act_user_wait_upload_top_search).performClick();
        ((EditText) upload.findViewById(R.id.act_user_wait_upload_search_edi)).setText("harbor");
        upload.findViewById(R.id.act_user_wait_upload_search_iv).performClick();
        assertEquals(1, waiting.getAdapter().getCount());
        // Cancelling the search must restore the full list with both books, so the upload that
        // follows covers both of them.
        upload.findViewById(R.id.act_user_wait_upload_search_cancel).performClick();
        assertTrue(rows(waiting), rows(waiting).contains("harbor") && rows(waiting).contains("meadow"));

        // Select-all followed by the upload bar sends every waiting book; both then appear in the
        // uploaded list and the waiting list empties.
        upload.findViewById(R.id.act_upload_all_select).performClick();
        upload.findViewById(R.id.act_user_wait_upload_describe_up_layout).performClick();
        final ListView uploaded = (ListView) upload.findViewById(R.id.act_user_upload_list_new_view);
        assertTrue(idleUntil(() -> rows(uploaded).contains("harbor") && rows(uploaded).contains("meadow")));
        assertTrue(idleUntil(() -> waiting.getAdapter().getCount() == 0));
    }

    @Test
    public void anOnlineBookWithNoNewChaptersShowsNoUpdateOnTheShelfNorChecksInTheReader() throws Exception {
        // Clearing the database helper's static handle makes this test open a new database instead
        // of one kept from an earlier test in the same process.
        ReflectionHelpers.setStaticField(DBHelper.class, "mDBHelper", null);
        AppPreferences.setHobbySelected2(true, "test");
        // AddBookTask runs synchronously through call() and returns the success message for book
        // 1008.
        assertEquals("铁甲少年添加成功", new AddBookTask(ctx, "1008", true).call());
        // Read once, so the shelf asks the server for the book's updates.
        Robolectric.buildActivity(BookReadingActivityNew.class, BookReadingActivityNew.createIntentByBookId(ctx, "1008")).setup().pause().stop();
        MainScreensTest.idle(2000);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> backend.data.count("/get_update_flag") > 0));
        MainScreensTest.idle(2000);
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        // The shelf's book list is the last child of its frame layout.
        RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        View row = null;
        // Each visible row is scanned and the one showing 韩山, the book's author, is kept.
        for (int i = 0; i < books.getChildCount(); i++) {
            row = shownTexts(books.getChildAt(i)).contains("韩山") ? books.getChildAt(i) : row;
        }
        // With no new chapters from the server, the row's update mark stays gone.
        assertEquals(View.GONE, row.findViewById(R.id.item_book_shelf_update_flag_layout).getVisibility());

        // Opening the reader a second time must not call the chapters-by-update-time endpoint,
        // which the count of 0 checks after two seconds of looper time.
        Robolectric.buildActivity(BookReadingActivityNew.class, BookReadingActivityNew.createIntentByBookId(ctx, "1008")).setup();
        MainScreensTest.idle(2000);
        assertEquals(0, backend.data.count("/GoodBooks/Api/Book/GetChaptersByLastUpdateTime"));
    }
}
