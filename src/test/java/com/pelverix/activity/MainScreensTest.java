package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.DBHelper;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import dispatch.TaskDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

/**
 * The launcher, shelf, import and update jobs, each run as a user runs it from the screen that
 * starts it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends ScreenServer {

    /** Each run starts as a new install: the preferences and the database keep their handles for the process. */
    @Before
    public void newInstall() {
        // Nulling the preferences handle and then calling init at the end rebuilds it for this
        // run's application; init must come after the reset.
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        // The database helper is built again on its next use, so each test sees a new database.
        ReflectionHelpers.setStaticField(DBHelper.class, "mDBHelper", null);
        // The dispatcher's running task and its queue are cleared, along with MainActivity's two
        // pending collections, so work queued by the previous test cannot run in this one.
        ReflectionHelpers.setField(TaskDispatcher.getInstance(), "current", null);
        ((List<?>) ReflectionHelpers.getField(TaskDispatcher.getInstance(), "queue")).clear();
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(MainActivity.class, "pendingLands")).clear();
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(MainActivity.class, "pendingWorks")).clear();
        AppPreferences.init(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper's posted and delayed work, and lets background tasks post back. */
    static void idle(long millis) throws InterruptedException {
        // Ten steps of a tenth of the span each, with a 50 ms real sleep after every step;
        // idle(2000) moves the clock 200 ms ten times and sleeps about half a second in all.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(millis / 10, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        runDue(10000);
    }

    /** Moves the main looper's clock while background tasks work, until the condition holds. */
    static boolean waitFor(Callable<Boolean> done) throws Exception {
        // Up to 750 rounds of 100 ms of looper time, so the condition gets 75 seconds of simulated
        // time and at least 15 seconds of real sleeps before false is returned.
        for (int i = 0; i < 750; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The condition is checked after each step, so it can return true on the first round.
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's list, so a second call sees
        // the one after it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        return next;
    }

    /** A book text of some 12 KB: the file browser lists files of 10 KB or more. */
    static byte[] bookText(String line) throws Exception {
        StringBuilder text = new StringBuilder();
        // 400 copies of the line; for "第一章 雾\n镇上的人都在等船。\n", 42 UTF-8 bytes a line, that is 16800
        // bytes.
        for (int i = 0; i < 400; i++) {
            text.append(line);
        }
        return text.toString().getBytes("UTF-8");
    }

    static File bookFile(String name, String line) throws Exception {
        // Names are under the emulated external storage, and parent folders are created so names
        // like books/fog.txt can be written.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bookText(line));
        out.close();
        return f;
    }

    static List<String> shelfTitles() throws Exception {
        // The DAO comes from the application's RoboGuice injector, and every Book row is read for
        // its title.
        BookDao dao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookDao.class);
        List<String> titles = new ArrayList<String>();
        for (Book b : dao.getDao().queryForAll()) {
            titles.add(b.getBookTitle());
        }
        return titles;
    }

    static void grantStorage() {
        // Grants both storage permissions to the application, so screens that check them go ahead
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aNewUserAgreesChoosesManAndReachesTheMainScreen() throws Exception {
        GuideActivity guide = start(GuideActivity.class, new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        // Agreeing on the guide's permission tip leads, once its background work posts back, to
        // the preference choice screen; peekNextStartedActivity only looks, leaving the intent for
        // next.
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
        assertTrue(backend.data.prefs.containsValue("1"));
        // the online books of the chosen audience's channel
        assertEquals(java.util.Arrays.asList("星河旅人", "青山剑客", "铁甲少年"), shelfTitles());

        // The main screen shows the recommended books on the shelf and sends its stats to the server.
        final MainActivity home = start(MainActivity.class, main);
        // Tab 0 is the shelf; its book list is the last child of the frame layout, and row scrolls
        // through it to find a title.
        home.selectTab(0);
        assertTrue(waitFor(() -> home.findViewById(R.id.fg_book_shelf_frame_layout) != null));
        ViewGroup frame = (ViewGroup) home.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(waitFor(() -> row(books, "青山剑客") != null));
        assertTrue(waitFor(() -> backend.data.uploads.toString().contains("/stat ")));
    }

    @Test
    public void thePreferenceScreenFromSettingsShowsBothChoicesWithTheirTexts() throws Exception {
        SettingActivity settings = start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        ListView rows = (ListView) settings.findViewById(R.id.act_setting_list);
        // Rows are matched by their item's string or by their drawn texts, so the 喜好设置 entry is
        // found whichever form the adapter gives; tapping it starts the preference screen.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (String.valueOf(rows.getAdapter().getItem(i)).contains("喜好设置")
                    || shownTexts(rows.getAdapter().getView(i, null, rows)).contains("喜好设置")) {
                rows.performItemClick(null, i, i);
            }
        }
        final PreferenceChoiceActivity choice = start(PreferenceChoiceActivity.class, next(settings));
        // The choice list fills in the background; both choices must appear, the male one followed
        // by its channel name.
        assertTrue(waitFor(() -> shownTexts(choice.findViewById(R.id.act_pf_choice_list_view)).contains("我是女生")));
        assertTrue(shownTexts(choice.findViewById(R.id.act_pf_choice_list_view)).contains("我是男生|男频小说"));
    }

    @Test
    public void theMainScreenOffersTheServersNewerVersion() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        // Not the first start, which shows a theme tip ahead of other popups.
        SupperApplication.launchCount.set(-1);
        start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(waitFor(() -> shownDialogWith(R.id.layout_app_update_ver) != null));
        Dialog update = shownDialogWith(R.id.layout_app_update_ver);
        assertEquals("V5.57.0版本", ((TextView) update.findViewById(R.id.layout_app_update_ver)).getText().toString());
        ListView intro = (ListView) update.findViewById(R.id.layout_app_update_desc);
        assertEquals(2, intro.getAdapter().getCount());
        assertEquals("书城新增限时免费频道", ((TextView) intro.getAdapter().getView(0, null, intro)).getText().toString());

        // Closing it hides the dialog and records the close in the preferences.
        update.findViewById(R.id.layout_app_update_close).performClick();
        assertTrue(!update.isShowing());
        assertTrue(AppPreferences.isAppUpdateClickedClose());
    }

    @Test
    public void aTxtFileOpenedFromAnotherAppIsImportedAndTheShelfOpens() throws Exception {
        // Storage is granted first so the import can read the file.
        grantStorage();
        File file = bookFile("river.txt", "第一章 渡口\n雾从河面上升起来。\n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        // The manifest must route a text/plain VIEW intent for a file to exactly one activity,
        // OpenInActivity.
        List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, found.size());
        assertEquals(OpenInActivity.class.getName(), found.get(0).activityInfo.name);

        final OpenInActivity open = start(OpenInActivity.class, view);
        // OpenInActivity finishes after the import and hands over to the main screen; the shelf
        // then lists the book by its file name.
        assertTrue(waitFor(() -> open.isFinishing()));
        assertEquals(MainActivity.class.getName(), next(open).getComponent().getClassName());
        assertTrue(shelfTitles().contains("river.txt"));
    }

    @Test
    public void theFileBrowserScansAfterThePermissionAndImportsTheCheckedBook() throws Exception {
        bookFile("books/fog.txt", "第一章 雾\n镇上的人都在等船。\n");
        MainActivity main = shelfAddMenu();
        // The add menu's local-import entry starts the file browser.
        latestPopup().findViewById(R.id.popup_book_shelf_add_import_local).performClick();
        final FileBrowserActivity browser = start(FileBrowserActivity.class, next(main));
        // Without the permission the browser first shows a request dialog; after its open button
        // is tapped, the grant and then the result callback with request code 996 and both results
        // 0 (PERMISSION_GRANTED) let the scan start.
        assertTrue(waitFor(() -> dialog(browser) != null));
        dialog(browser).getView().findViewById(R.id.dialog_permission_request_open_tv).performClick();
        grantStorage();
        browser.onRequestPermissionsResult(996, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0, 0});

        final ListView list = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        // The scan lists the one book; tapping it checks it, which the import button's count then
        // shows.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        assertEquals("导入书架(1)", ((TextView) browser.findViewById(R.id.act_file_browser_import_tv)).getText().toString());
        browser.findViewById(R.id.act_file_browser_import_tv).performClick();
        assertTrue(waitFor(() -> shelfTitles().contains("fog.txt")));

        // The folder view lists the same folder's files.
        browser.findViewById(R.id.act_file_browser_button_browser_local_book).performClick();
        // The folder view opens at the storage root, shown in its path bar.
        assertTrue(browser.findViewById(R.id.act_file_browser_layout_dir).isShown());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                ((TextView) browser.findViewById(R.id.act_file_browser_cur_file_path_tv)).getText().toString());
    }

    /** Files checked in the scan are not imported from an empty folder of the folder view. */
    @Test
    public void anEmptyFolderInTheFolderViewLeavesNothingToImport() throws Exception {
        // Only books/fog.txt and an empty folder exist; the scan finds the book and its row is
        // checked.
        bookFile("books/fog.txt", "第一章 雾\n镇上的人都在等船。\n");
        new File(Environment.getExternalStorageDirectory(), "empty").mkdirs();
        grantStorage();
        FileBrowserActivity browser = start(FileBrowserActivity.class, FileBrowserActivity.createIntent(RuntimeEnvironment.getApplication(), 0));
        ListView scan = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        assertTrue(waitFor(() -> scan.getAdapter().getCount() == 1));
        scan.performItemClick(null, 0, 0);

        ((RadioButton) browser.findViewById(R.id.act_file_browser_button_browser_local_book)).setChecked(true);
        ListView dir = (ListView) browser.findViewById(R.id.act_file_browser_lv_for_dir);
        // The empty folder's row is found by its drawn text and tapped.
        for (int i = 0; i < dir.getAdapter().getCount(); i++) {
            if (shownTexts(dir.getAdapter().getView(i, null, dir)).startsWith("empty")) {
                dir.performItemClick(null, i, i);
            }
        }
        // Inside it the list is empty and the import count drops to 0, so the row checked in the
        // scan no longer counts and importing only shows the choose-a-book toast.
        assertEquals(0, dir.getAdapter().getCount());
        assertEquals("导入书架(0)", ((TextView) browser.findViewById(R.id.act_file_browser_import_tv)).getText().toString());
        browser.findViewById(R.id.act_file_browser_import_tv).performClick();
        // The toast is posted to the main looper, so the looper is run before the latest toast is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("请选择要导入的书籍!", ShadowToast.getTextOfLatestToast());
    }

    /** An uncompressed mobi book (compression 1) imported from the file browser keeps its text for the reader. */
    @Test
    public void anUncompressedMobiBookImportsWithItsText() throws Exception {
        mobi("books/fog.mobi", "雾港", "第一章 雾\n镇上的人都在等船。\n");
        grantStorage();
        FileBrowserActivity browser = start(FileBrowserActivity.class, FileBrowserActivity.createIntent(RuntimeEnvironment.getApplication(), 0));
        ListView scan = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        assertTrue(waitFor(() -> scan.getAdapter().getCount() == 1));
        scan.performItemClick(null, 0, 0);
        browser.findViewById(R.id.act_file_browser_import_tv).performClick();
        assertTrue(waitFor(() -> shelfTitles().contains("雾港")));
        // The imported book's temporary file must hold the mobi's four text records, 400 lines in
        // all, which equals bookText's 400 copies of the same line.
        for (Book book : RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookDao.class).getDao().queryForAll()) {
            if ("雾港".equals(book.getBookTitle())) {
                assertEquals(new String(bookText("第一章 雾\n镇上的人都在等船。\n"), "UTF-8"), new String(
                        java.nio.file.Files.readAllBytes(new File(book.getTmpImportFilePath()).toPath()), "UTF-8"));
            }
        }
    }

    /**
     * A mobi file as the format lays it out: the PDB header and record list, record 0 with the
     * PalmDOC and MOBI headers and the title, then text records of 100 lines each, stored as is.
     */
    private static File mobi(String name, String title, String line) throws Exception {
        List<byte[]> records = new ArrayList<byte[]>();
        ByteArrayOutputStream zero = new ByteArrayOutputStream();
        // Record 0 is built in memory first, since the record list needs every record's length
        // before any record is written.
        DataOutputStream r = new DataOutputStream(zero);
        byte[] titleBytes = title.getBytes("UTF-8");
        // PalmDOC header: compression 1, a zero, the text's whole length in bytes, the count of
        // text records (4, as added below), then 4096 and a zero int.
        r.writeShort(1);
        r.writeShort(0);
        r.writeInt(bookText(line).length);
        r.writeShort(4);
        r.writeShort(4096);
        r.writeInt(0);
        // The MOBI header follows, laid out so the title starts at byte 132 of the record: 16
        // PalmDOC bytes plus the 116 bytes written here before the title, which is the offset
        // stored at 709 with the title's length after it.
        r.writeBytes("MOBI");
        r.writeInt(232);
        r.writeInt(2);
        r.writeInt(65001);
        r.write(new byte[52]);
        r.writeInt(132);
        r.writeInt(titleBytes.length);
        r.writeInt(0x0804);
        r.write(new byte[36]);
        r.write(titleBytes);
        records.add(zero.toByteArray());
        // Four text records of 100 lines each, stored as is, to match compression 1 above.
        for (int i = 0; i < 4; i++) {
            StringBuilder text = new StringBuilder();
            for (int n = 0; n < 100; n++) {
                text.append(line);
            }
            records.add(text.toString().getBytes("UTF-8"));
        }
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        // The 78-byte PDB header: a 32-byte name padded with zeros, 28 zero bytes, BOOKMOBI, 8
        // more zeros and the two-byte record count.
        out.write(Arrays.copyOf("fog".getBytes("UTF-8"), 32));
        out.write(new byte[28]);
        out.writeBytes("BOOKMOBI");
        out.write(new byte[8]);
        out.writeShort(records.size());
        // Record data starts after the header, 8 bytes of offset and id per record, and two pad
        // bytes; with 5 records that is 78 + 40 + 2 = 120, and each next offset adds the previous
        // record's length.
        int offset = 78 + 8 * records.size() + 2;
        for (int i = 0; i < records.size(); i++) {
            out.writeInt(offset);
            out.writeInt(i);
            offset += records.get(i).length;
        }
        // The two pad bytes counted in the first offset.
        out.write(new byte[2]);
        for (byte[] record : records) {
            out.write(record);
        }
        out.close();
        return f;
    }

    @Test
    public void aBookUploadedOverWifiFromTheShelfsPageLandsOnTheShelf() throws Exception {
        // The shadow reports a connected Wi-Fi network as active before the add menu is opened.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shelfAddMenu();
        latestPopup().findViewById(R.id.popup_book_shelf_add_wifi_upload_2).performClick();
        // Robolectric records the service start instead of running it, so the test builds the
        // service from that intent and runs its start command itself; destroy in finally stops it
        // even when a check fails.
        ServiceController<WifiUploadService> service = Robolectric.buildService(WifiUploadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        try {
            assertTrue(waitFor(() -> latestPopup().findViewById(R.id.popup_upload_wifi_tv_address) != null));
            // The popup shows the server's address; the page at / must hold an upload form posting
            // a newfile field to /files.
            String url = ((TextView) latestPopup().findViewById(R.id.popup_upload_wifi_tv_address)).getText().toString();
            OkHttpClient http = new OkHttpClient();
            String page = http.newCall(new Request.Builder().url(url + "/").build()).execute().body().string();
            assertTrue(page, page.contains("name=\"newfile\"") && page.contains("action=\"/files\""));

            RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("newfile", "lake.txt", RequestBody.create(MediaType.parse("text/plain"),
                            bookText("第一章 湖\n湖面很静。\n"))).build();
            // A multipart POST of lake.txt answers 上传完成, and the book lands on the shelf under its
            // file name.
            Response sent = http.newCall(new Request.Builder().url(url + "/files").post(form).build()).execute();
            assertEquals("上传完成", sent.body().string());
            assertTrue(waitFor(() -> shelfTitles().contains("lake.txt")));
            // The page lists the books uploaded this way.
            assertTrue(http.newCall(new Request.Builder().url(url + "/files").build()).execute().body().string().contains("lake"));
        } finally {
            service.destroy();
        }
    }

    /** The shelf's add menu, as its sort menu's import entry opens it. */
    private static MainActivity shelfAddMenu() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        MainActivity main = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        // A bare view carrying the sort popup's import-entry id is handed to the shelf's onClick,
        // which acts on the view's id, so the shelf opens its add menu as on a tap of that entry.
        View entry = new View(main);
        entry.setId(R.id.popup_book_sort_tv_sort_import_book);
        shelf.onClick(entry);
        return main;
    }

    private static View latestPopup() {
        // The latest popup window shown in the application, or null when none has been shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null ? null : popup.getContentView();
    }

    @Test
    public void booksAddedToTheShelfMoveToANewGroupAndAreDeleted() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        // Two store books are added directly through AddBookTask.call before the shelf opens.
        assertEquals("海边的书店添加成功", new AddBookTask(RuntimeEnvironment.getApplication(), "1007", true).call());
        assertEquals("铁甲少年添加成功", new AddBookTask(RuntimeEnvironment.getApplication(), "1008", true).call());
        final MainActivity main = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        // A book's own row shows its author (the header above the list names recent books too;
        // a new install also gets the server's built-in books in a group of their own).
        assertTrue(waitFor(() -> row(books, "宋知") != null && row(books, "韩山") != null));

        // Edit mode: check the first book and move it to a new group.
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        // Tapping the sort list button enters edit mode, shown by the bottom edit bar.
        assertTrue(waitFor(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        // The edit bar shows the shelf's sort, and a tap moves it on to sorting by title.
        assertTrue(main.findViewById(R.id.fg_book_shelf_sort_name).isShown());
        assertEquals("最近阅读", text(main, R.id.fg_book_shelf_sort_name));
        main.findViewById(R.id.fg_book_shelf_sort_name).performClick();
        assertTrue(waitFor(() -> "书名排序".equals(text(main, R.id.fg_book_shelf_sort_name))));
        // A tap on a row in edit mode checks that book.
        row(books, "宋知").performClick();
        main.findViewById(R.id.fg_book_shelf_move).performClick();
        assertTrue(waitFor(() -> dialog(main) != null));
        // The move dialog lists the groups; 移到新目录 opens a further dialog asking for the group's
        // name.
        RecyclerView groups = (RecyclerView) dialog(main).getView().findViewById(R.id.dialog_global_list_wrv);
        assertEquals("请选择分组", ((TextView) dialog(main).getView().findViewById(R.id.dialog_global_list_title_tv)).getText().toString());
        waitFor(() -> row(groups, "移到新目录") != null);
        row(groups, "移到新目录").performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_content)).setText("收藏");
        input.findViewById(R.id.dialog_ok).performClick();
        // After the move the shelf shows the 收藏 group in place of the book's own row, and the
        // book's group id is above zero.
        assertTrue(waitFor(() -> row(books, "收藏") != null && row(books, "宋知") == null));
        assertTrue(groupOf("1007") > 0);

        // The other book is checked and deleted.
        row(books, "韩山").performClick();
        // Delete asks for confirmation, given through dialog_ok.
        main.findViewById(R.id.fg_book_shelf_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(waitFor(() -> !shelfTitles().contains("铁甲少年")));
        assertTrue(shelfTitles().contains("海边的书店"));
    }

    /** A book deleted with a long press stays off the shelf when the next start pulls the server's built-in books. */
    @Test
    public void aBookDeletedByALongPressDoesNotComeBackWithTheBuiltInBooks() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        assertEquals("海边的书店添加成功", new AddBookTask(RuntimeEnvironment.getApplication(), "1007", true).call());
        final MainActivity main = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(waitFor(() -> row(books, "宋知") != null));
        // A long press opens the book's menu dialog, which offers 删除此书.
        row(books, "宋知").performLongClick();
        assertTrue(waitFor(() -> dialog(main) != null));
        final RecyclerView menu = (RecyclerView) dialog(main).getView().findViewById(R.id.dialog_global_list_wrv);
        assertTrue(waitFor(() -> row(menu, "删除此书") != null));
        row(menu, "删除此书").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(waitFor(() -> !shelfTitles().contains("海边的书店")));

        start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(waitFor(() -> backend.data.count("/get_built_in_book") > 0));
        idle(2000);
        assertTrue(shelfTitles().toString(), shelfTitles().contains("星辰之下") && !shelfTitles().contains("海边的书店"));
    }

    /** A store book on the shelf, read from its detail page, is listed by the shelf's reading record. */
    @Test
    public void aStoreBookReadFromItsDetailPageIsListedInTheShelfsReadingRecord() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        assertEquals("铁甲少年添加成功", new AddBookTask(RuntimeEnvironment.getApplication(), "1008", true).call());
        final BookDetailsActivity detail = start(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1008", "", "test"));
        assertTrue(waitFor(() -> shownTexts(detail.getWindow().getDecorView()).contains("韩山")));
        // The read button starts the reader, which is built from that intent and, once the reading
        // record for 1008 exists, closed through pause, stop and destroy.
        detail.findViewById(R.id.act_book_details_read).performClick();
        assertTrue(waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class, next(detail)).setup();
        assertTrue(waitFor(() -> !ReadRecordDao.getReadRecordDao().getReadRecordListByIds(Arrays.asList("1008")).isEmpty()));
        reader.pause().stop().destroy();

        MainActivity main = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        // The shelf's reading-record button starts the record screen, which must list the book.
        main.findViewById(R.id.fg_book_shelf_reading_record).performClick();
        final MyReadingRecordActivity record = start(MyReadingRecordActivity.class, next(main));
        assertTrue(waitFor(() -> shownTexts(record.getWindow().getDecorView()).contains("铁甲少年")));
    }

    private static Dialog shownDialogWith(int viewId) {
        // Returns the first showing dialog that contains the view, or null; closed dialogs are
        // skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    private static int groupOf(String bookId) throws Exception {
        Book b = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookDao.class).getDao().queryForId(bookId);
        // -1 when no row exists for the book.
        return b == null ? -1 : b.getGroupId();
    }

    /** The row of a list whose texts hold the given text, scrolling down to it as a user does; or null. */
    static View row(RecyclerView list, String text) {
        // Scrolling up by a large amount first puts the list at its top, so a row above the
        // current position is not missed.
        list.scrollBy(0, -100000);
        // Up to 20 half-height scrolls; the search stops early once the list cannot scroll further
        // down.
        for (int page = 0; page < 20; page++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shownTexts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            if (!list.canScrollVertically(1)) {
                break;
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        return null;
    }

    private static DialogFragment dialog(FragmentActivity a) {
        // The first dialog fragment with a view is taken as the shown dialog, or null when there
        // is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
