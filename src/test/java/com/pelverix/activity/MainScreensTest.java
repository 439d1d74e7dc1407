package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import roboguice.RoboGuice;

/**
 * The launcher, shelf, import and update jobs, each run as a user runs it from the screen that
 * starts it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends ScreenServer {

    /** Runs the main looper's posted and delayed work, and lets background tasks post back. */
    static void idle(long millis) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(millis / 10, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Moves the main looper's clock while background tasks work, until the condition holds. */
    static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 750; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        return next;
    }

    static File bookFile(String name, String line) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        for (int i = 0; i < 400; i++) {
            out.write(line.getBytes("UTF-8"));
        }
        out.close();
        return f;
    }

    static List<String> shelfTitles() throws Exception {
        BookDao dao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookDao.class);
        List<String> titles = new ArrayList<String>();
        for (Book b : dao.getDao().queryForAll()) {
            titles.add(b.getBookTitle());
        }
        return titles;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aNewUserAgreesChoosesManAndReachesTheMainScreen() throws Exception {
        GuideActivity guide = start(GuideActivity.class, new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        guide.findViewById(R.id.act_guide_permission_tips_agree_and_coming).performClick();
        final GuideActivity g = guide;
        assertTrue(waitFor(() -> shadowOf(g).peekNextStartedActivity() != null));
        Intent choice = next(guide);
        assertEquals(PreferenceChoiceActivityNew.class.getName(), choice.getComponent().getClassName());

        final PreferenceChoiceActivityNew pref = start(PreferenceChoiceActivityNew.class, choice);
        pref.findViewById(R.id.male).performClick();
        assertTrue(waitFor(() -> pref.isFinishing()));
        Intent main = next(pref);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, AppPreferences.getHobbyLastSendTagId());
        assertTrue(AppPreferences.isHobbySelected());
        assertNotNull(askedFor("/update_perf_id"));
        assertTrue(askedFor("/update_perf_id").contains("PerfId=1"));
    }

    @Test
    public void aTxtFileOpenedFromAnotherAppIsImportedAndTheShelfOpens() throws Exception {
        grantStorage();
        File file = bookFile("river.txt", "第一章 渡口\n雾从河面上升起来。\n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, found.size());
        assertEquals(OpenInActivity.class.getName(), found.get(0).activityInfo.name);

        final OpenInActivity open = start(OpenInActivity.class, view);
        assertTrue(waitFor(() -> open.isFinishing()));
        assertEquals(MainActivity.class.getName(), next(open).getComponent().getClassName());
        assertTrue(shelfTitles().contains("river.txt"));
    }

    @Test
    public void theFileBrowserScansAfterThePermissionAndImportsTheCheckedBook() throws Exception {
        bookFile("books/fog.txt", "第一章 雾\n镇上的人都在等船。\n");
        final FileBrowserActivity browser = start(FileBrowserActivity.class,
                FileBrowserActivity.createIntent(RuntimeEnvironment.getApplication(), 0));
        assertTrue(waitFor(() -> dialog(browser) != null));
        dialog(browser).getView().findViewById(R.id.dialog_permission_request_open_tv).performClick();
        grantStorage();
        browser.onRequestPermissionsResult(996, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0, 0});

        final ListView list = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        assertEquals("导入书架(1)", ((android.widget.TextView) browser.findViewById(R.id.act_file_browser_import_tv)).getText().toString());
        browser.findViewById(R.id.act_file_browser_import_tv).performClick();
        assertTrue(waitFor(() -> shelfTitles().contains("fog.txt")));

        // The folder view lists the same folder's files.
        browser.findViewById(R.id.act_file_browser_button_browser_local_book).performClick();
        assertTrue(browser.findViewById(R.id.act_file_browser_layout_dir).isShown());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                ((android.widget.TextView) browser.findViewById(R.id.act_file_browser_cur_file_path_tv)).getText().toString());
    }

    private static DialogFragment dialog(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
