package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.task.CredentialCheckTask;
import com.pelverix.task.ImportBookTask;
import com.pelverix.task.NetworkCheckTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import app.api.ConfigManager;

import commonutil.FileUtil2;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.google.gson.JsonObject;

import server.AppServer;
import server.Community;
import server.User;

/**
 * The app's server for the screen tests: the backend stand-in (server.AppServer) on a free port of
 * this machine, which the app is pointed at.
 */
public abstract class ScreenServer {

    protected AppServer backend;

    @Before
    public void startServer() throws Exception {
        backend = AppServer.start();
        ConfigManager.setServerUrl(backend.url());
    }

    @After
    public void stopServer() throws Exception {
        ConfigManager.setServerUrl(null);
        backend.stop();
        // Tasks still running post their toasts to the main looper; shown here, they don't reach the
        // next test's start, where no application is made yet (Toast.show fails there). The tasks
        // due are run a bounded number of times: a scroller that reposts itself (a pull's header)
        // never ends while the clock stands.
        for (int i = 0; i < 30; i++) {
            try {
                runDue(100);
            } catch (RuntimeException e) {
                // what the screens left behind fails once their test is over
            }
            Thread.sleep(10);
        }
    }

    /** As the platform does at install: the authenticator that the manifest declares, with its xml. */
    protected static void registerAuthenticator() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ServiceInfo service = pm.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo;
        XmlResourceParser xml = service.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        shadowOf(AccountManager.get(app)).addAuthenticator(new AuthenticatorDescription(
                xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"), service.packageName, 0, 0, 0, 0));
    }

    /** A member the server knows, with coins, logged in on the login screen with phone and password. */
    protected User loggedInMember(int coins) throws Exception {
        User u = serverMember(coins);
        logIn(u);
        return u;
    }

    /** The member that loggedInMember logs in, on the server only, not yet logged in on this phone. */
    protected User serverMember(int coins) {
        User u = new User("200001");
        u.account = u.phone = "13900000001";
        u.password = "secret1";
        u.nickName = "Reader";
        u.coin = coins;
        backend.data.users.put(u.id, u);
        return u;
    }

    /** A logged-in member whose cloud progress holds the books, a quarter read on another device. */
    protected User memberWhoReadElsewhere(String... bookIds) throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        for (String id : bookIds) {
            JsonObject elsewhere = new JsonObject();
            elsewhere.addProperty("bookid", id);
            elsewhere.addProperty("totalPercent", 25.0);
            elsewhere.addProperty("lastReadDate", "2026-01-02 10:00:00");
            Community.of(backend).kept(me.id).progress.put(id, elsewhere);
        }
        return me;
    }

    /** The list laid out on a phone's screen, so that its rows are bound. */
    protected static ListView laidOut(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The row of the list that shows the text. */
    protected static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + shownTexts(list));
    }

    /** 我的云书架 of a member with one book on it: its categories, then 所有书籍's list once it shows the text. */
    protected static UserCloudBookShelfActivity cloudShelfBooksShowing(String text) throws Exception {
        final UserCloudBookShelfCategoryActivity categories = Robolectric.buildActivity(UserCloudBookShelfCategoryActivity.class).setup().get();
        assertTrue(idleUntil(() -> shownTexts(categories.findViewById(android.R.id.content)).contains("所有书籍|1本")));
        ListView list = laidOut((ListView) categories.findViewById(R.id.act_user_cloud_bf_category_list));
        View all = rowWith(list, "所有书籍");
        list.performItemClick(all, list.indexOfChild(all), 0);
        final UserCloudBookShelfActivity books = Robolectric.buildActivity(UserCloudBookShelfActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(books.findViewById(android.R.id.content)).contains(text)));
        return books;
    }

    /**
     * As on a new install: no online book's chapters or auto-buy flag kept, and no chapter known
     * bought, by an earlier test (the app keeps their folder and the bought ids in static fields,
     * which outlive a test).
     */
    protected static void noBooksKept() {
        FileUtil2.deleteDir(PathUtil.getOnlinePath());
        BookReadingActivityNew.clearBuyedBookIds();
    }

    /** The device has a speech engine, and the app may change system settings. */
    protected static void speechEngine() {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Engine";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Logs in with the phone and password on the login screen, until the user and the account are kept. */
    protected static void logIn(User u) throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_switch_mode).performClick();
        ((EditText) login.findViewById(R.id.act_login_after_usr_edit)).setText(u.phone);
        ((EditText) login.findViewById(R.id.act_login_after_pwd_edit)).setText(u.password);
        login.findViewById(R.id.act_login_after_sx_submit).performClick();
        // The user and account are saved on the task's thread; the login ends (its result, and the hobby
        // screen it starts for a new reader) on the main thread after, so the wait holds for both.
        assertTrue(idleUntil(() -> AppPreferences.getUserInfo() != null && u.id.equals(AppPreferences.getUserInfo().getUserID())
                && AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(LoginActivityNew.getAccountType()).length > 0
                && shadowOf(login).getResultCode() == Activity.RESULT_OK));
    }

    /** Registers the phone with the code it was sent, and logs in as that user. */
    protected String member(String phone) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue((Boolean) new NetworkCheckTask(ctx, phone).call());
        assertTrue((Boolean) new CredentialCheckTask(ctx, phone, "secret", backend.data.sms.get(phone)).call());
        new UserLoginTask(ctx, phone, "secret", "test").call();
        return AppPreferences.getUserInfo().getUserID();
    }

    /** Runs the main looper while background tasks work, until the condition holds (or 15 s: a loaded machine is slow). */
    /**
     * Runs the main looper's tasks due now, as idle() does, but at most max of them: a view that
     * reposts itself (a scroller) never ends while the clock stands, and idle() would never return.
     */
    protected static void runDue(int max) {
        for (int n = 0; n < max && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    protected static boolean idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500; i++) {
            runDue(10000);
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The texts of the list's rows, as its adapter draws them. */
    protected static String rows(ListView list) {
        ListAdapter a = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.append(shownTexts(a.getView(i, null, list)));
        }
        return out.toString();
    }

    /** The texts that the visible views under v show. */
    protected static String shownTexts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The plain text of the reader's current page. */
    protected static String page(BookReadingActivityNew reader) {
        return ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getCurPageInfo().getPlainText();
    }

    /** The texts under v, laid out on a 480 x 4000 screen so that every row of its lists is bound. */
    protected static String laidOutTexts(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
        return shownTexts(v);
    }

    /** The view under v that shows this text, null if none. */
    protected static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The store tab of the main screen, once its main channel shows. */
    protected static MainActivity store() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final View pager = main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(shownTexts(pager), idleUntil(() -> shownTexts(pager).contains("热门推荐")));
        return main;
    }

    /** 我的 → 设置, from the main screen. */
    protected static SettingActivity settingsFromMyPage() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final ListView rows = (ListView) main.findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> rows(rows).contains("设置")));
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (shownTexts(rows.getAdapter().getView(i, null, rows)).equals("设置|")) {
                rows.performItemClick(null, i, i);
            }
        }
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Whether both texts show under v, a first. */
    protected static boolean before(View v, String a, String b) {
        String shown = laidOutTexts(v);
        return shown.contains(a) && shown.indexOf(a) < shown.indexOf(b);
    }

    /** The sign-in screen, once its sign button has its state. */
    protected static SignDetailActivity signScreen() throws Exception {
        final SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class).setup().get();
        assertTrue(idleUntil(() -> sign.findViewById(R.id.sign_submit).getTag() != null));
        return sign;
    }

    /** The text of the activity's TextView of this id. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the word into the field and presses the keyboard's action key, the one the field asks the keyboard for. */
    protected static void typeAndPressTheKeyboardsKey(TextView field, String word) {
        field.setText(word);
        EditorInfo keyboard = new EditorInfo();
        field.onCreateInputConnection(keyboard).performEditorAction(keyboard.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /** Imports the file as the app imports a local book. */
    protected static Book importBook(File file) throws Exception {
        final Book[] imported = new Book[1];
        new ImportBookTask(RuntimeEnvironment.getApplication(), file) {
            @Override
            protected void onSuccess(Object book) throws Exception {
                imported[0] = (Book) book;
            }
        }.execute();
        assertTrue(idleUntil(() -> imported[0] != null));
        return imported[0];
    }

    /** Imports the file as the app imports a local book and opens it in the reader. */
    protected static BookReadingActivityNew openImported(File file) throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), importBook(file))).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        return reader;
    }

    /** The reader's 更多, then 全文搜索: the search screen it starts. */
    protected static BookReadSearchActivity openFullTextSearch(BookReadingActivityNew reader) throws Exception {
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_search_tv).performClick();
        return Robolectric.buildActivity(BookReadSearchActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
    }

    /** A finger drags the bar from one place to another, each a fraction of its width. */
    protected static void drag(Activity a, SeekBar bar, float from, float to) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View screen = a.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() * from, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() * to, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + bar.getWidth() * to, y, 0));
    }

    /** 1001 in the reader of a device with a speech engine, 朗读 tapped and the engine started. */
    protected static BookReadingActivityNew readingAloud() throws Exception {
        speechEngine();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return reader;
    }
}
