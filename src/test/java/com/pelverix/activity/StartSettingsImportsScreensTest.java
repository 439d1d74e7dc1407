/*
 * Runs the start's and the settings' jobs from the app's screens: the About screen's self check,
 * the privacy pages, books and link codes arriving from other apps, the push permission dialog and
 * fonts copied into the fonts folder. Tests build each screen from the intent the previous one
 * started, or start one directly with MainScreensTest.start, and then check the shelf, the
 * clipboard, dialogs or result intents. pushAsked and readAndClose support the push test, which
 * needs the main screen to come back from the reader before it asks.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.app.NotificationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.PermissionRequestDialog;
import com.pelverix.model.SettingItem;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** The start's and the settings' jobs, run from the app's screens on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsImportsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        // Also called again inside the push test after newInstall, which resets the app.
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** 设置 → 关于我们, the icon held: 自检 lists the member's id and kind; a row held is copied. */
    @Test
    public void theAboutIconHeldOpensTheSelfCheckWithTheMembersId() throws Exception {
        User u = loggedInMember(0);
        SettingActivity settings = settingsFromMyPage();
        StoreDetailScreensTest.tap(settings.findViewById(R.id.act_setting_list), "关于我们");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // A long press on the icon, not a tap, opens the self check.
        about.findViewById(R.id.act_about_icon_iv).performLongClick();
        SelfCheckActivity check = Robolectric.buildActivity(SelfCheckActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) check.findViewById(R.id.fg_act_check_list_view);
        String shown = laidOutTexts(rows);
        assertTrue(shown, shown.contains("用户ID：" + u.id + "|") && shown.contains("用户类型：正式用户|"));
        // Calls the long-click listener directly for position 3, the fourth row (the stat_version
        // row), which copies its text to the clipboard.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(3), 3, 3);
        ClipboardManager clip = (ClipboardManager) check.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("stat_version：1.0.1"));
    }

    /** 设置 → 隐私协议 opens the privacy policy page. */
    @Test
    public void thePrivacyRowOfTheSettingsOpensThePrivacyPolicy() throws Exception {
        SettingActivity settings = settingsFromMyPage();
        StoreDetailScreensTest.tap(settings.findViewById(R.id.act_setting_list), "隐私协议");
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(BarHasSharedWebActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(BarHasSharedWebActivity.class, page).setup().get();
        assertTrue(shownTexts(web.getWindow().getDecorView()).contains("隐私策略"));
        // The url extra must equal the privacy policy URL held in the app's stored config.
        assertEquals(AppPreferences.getUmengConfig().getPrivacyPolicyUrl(), page.getStringExtra("url"));
    }

    /** A book opened from another app before the app may read storage: it asks, and once allowed imports it. */
    @Test
    public void aBookOpenedFromAnotherAppWaitsForTheStoragePermissionAndIsImported() throws Exception {
        File file = MainScreensTest.bookFile("harbour.txt", "第一章 港口\n船在清晨靠岸。\n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        final OpenInActivity open = MainScreensTest.start(OpenInActivity.class, view);
        MainScreensTest.idle(500);
        // Before storage is granted, the file is not yet on the shelf.
        assertTrue(!MainScreensTest.shelfTitles().contains("harbour.txt"));
        String[] asked = shadowOf(open).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Storage is granted before the result is delivered, and 0 in the results is
        // PERMISSION_GRANTED.
        MainScreensTest.grantStorage();
        // Delivers the result with the same request code the screen used, so its own handler
        // resumes the import.
        open.onRequestPermissionsResult(shadowOf(open).getLastRequestedPermission().requestCode, asked, new int[]{0});
        assertTrue(idleUntil(open::isFinishing));
        assertEquals(MainActivity.class.getName(), MainScreensTest.next(open).getComponent().getClassName());
        assertTrue(MainScreensTest.shelfTitles().contains("harbour.txt"));
    }

    /** A file the app cannot read, opened from another app, is named an unknown kind of book and the screen closes. */
    @Test
    public void aFileOfAnotherKindOpenedFromAnotherAppIsRefusedAndTheScreenCloses() throws Exception {
        // Storage is granted first, so the refusal comes from the file's kind, not from a
        // permission.
        MainScreensTest.grantStorage();
        File file = MainScreensTest.bookFile("notes.doc", "会议记录\n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        final OpenInActivity open = MainScreensTest.start(OpenInActivity.class, view);
        assertEquals("未知的书籍类型！", text(open, R.id.act_open_in_error_tips));
        // The error stays on screen for a while; the screen closes by itself within the 4.5 s
        // idled below.
        assertTrue(!open.isFinishing());
        MainScreensTest.idle(4500);
        assertTrue(open.isFinishing());
        assertTrue(!MainScreensTest.shelfTitles().contains("notes.doc"));
    }

    /** A book's link code copied in another app ("#XHLR1007#"): the app, opened, puts the book on the shelf that shows. */
    @Test
    public void aLinkCodeCopiedInAnotherAppPutsItsBookOnTheShelf() throws Exception {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The code sits inside other text; the start finds it in the clipboard and adds its book.
        clip.setPrimaryClip(ClipData.newPlainText(null, "送你一本好书 #XHLR1007# 复制后打开App"));
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(idleUntil(() -> MainScreensTest.shelfTitles().contains("海边的书店")));
        // The book must reach both the stored shelf and the list drawn on screen.
        assertTrue(idleUntil(() -> MainScreensTest.row(books, "海边的书店") != null));
    }

    /** The push dialog on the main screen, once it shows. */
    private static DialogFragment pushAsked(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a permission dialog whose view is shown counts; null means none is showing yet.
            if (f instanceof PermissionRequestDialog && f.getView() != null && f.getView().isShown()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    private static void readAndClose() throws Exception {
        // Opens the reader on book "1001", lets it run, then destroys it, so the main screen is
        // what the user returns to.
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup();
        MainScreensTest.idle(2000);
        reader.pause().stop().destroy();
    }

    /**
     * With the app's notifications off, the main screen, back from the reader, asks 打开推送权限; 去开启 opens
     * the phone's notification settings, and the app asks no more that day.
     */
    @Test
    public void withNotificationsOffTheMainScreenAsksOnceADayToTurnThemOn() throws Exception {
        new MainScreensTest().newInstall();
        returningUser();
        // Sets the launch count past the process's first start.
        SupperApplication.launchCount.set(2); // not the process's first start, which shows the shelf's new-year tip first
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        // the start's own notice first: the newer version
        MainTabsScreensTest.shownDialogWith(R.id.layout_app_update_close).findViewById(R.id.layout_app_update_close).performClick();
        readAndClose();
        assertTrue(idleUntil(() -> pushAsked(main) != null));
        View asked = pushAsked(main).getView();
        assertTrue(shownTexts(asked), shownTexts(asked).startsWith("打开推送权限|打开推送，您可以第一时间了解到：|1.书籍更新通知|"));
        asked.findViewById(R.id.dialog_permission_request_open_tv).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        MainScreensTest.idle(500);
        // 去开启 opens the settings and dismisses the dialog.
        assertTrue(pushAsked(main) == null);

        readAndClose();
        MainScreensTest.idle(2000);
        // A second return from the reader the same day asks nothing.
        assertTrue(pushAsked(main) == null);
    }

    /** 《隐私协议》 on the first screen, before agreeing, opens the privacy policy. */
    @Test
    public void thePrivacyLinkOfTheFirstScreenOpensThePrivacyPolicy() throws Exception {
        new MainScreensTest().newInstall();
        GuideActivity guide = MainScreensTest.start(GuideActivity.class, new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        TextView words = (TextView) guide.findViewById(R.id.tv_permission_apply_protocal);
        Spanned text = (Spanned) words.getText();
        // The offset of 《 plus 2 lands inside the link's words, where getSpans finds the clickable
        // span covering it.
        int at = text.toString().indexOf("《隐私协议》") + 2;
        text.getSpans(at, at, ClickableSpan.class)[0].onClick(words);
        Intent page = shadowOf(guide).getNextStartedActivity();
        assertEquals(BarHasSharedWebActivity.class.getName(), page.getComponent().getClassName());
        // The first shown text of the opened page is its title.
        assertEquals("隐私协议", shownTexts(Robolectric.buildActivity(BarHasSharedWebActivity.class, page).setup().get()
                .getWindow().getDecorView()).split("\\|")[0]);
    }

    /** A font put in the app's fonts folder over the data cable is listed in 字体 by its name; tapped, it is the one in use. */
    @Test
    public void aFontCopiedOverTheDataCableIsListedAndTakenInUse() throws Exception {
        File font = new File(PathUtil.fontsPath, "kaiti.ttf");
        font.getParentFile().mkdirs();
        // Any readable font file works; it is written under the fonts path with the name
        // kaiti.ttf.
        Files.write(font.toPath(), server.Data.resource("fonts/Arvo-Regular.ttf"));
        BookReadChoiceFontActivity fonts = Robolectric.buildActivity(BookReadChoiceFontActivity.class,
                BookReadChoiceFontActivity.createIntent(RuntimeEnvironment.getApplication(), "默认")).setup().get();
        ListView list = (ListView) fonts.findViewById(R.id.act_book_read_choice_font_list);
        // The font is listed by its file name without the extension, after the default entry.
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("|kaiti|")));
        String shown = laidOutTexts(list);
        assertTrue(shown, shown.startsWith("默认|") && shown.contains("|kaiti|"));
        View row = withText(list, "kaiti");
        // Climbs to the list's direct child, since getPositionForView needs a row view.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The action bar's back button finishes with a result intent carrying the chosen
        // SettingItem.
        fonts.findViewById(R.id.action_bar_left_linear_layout).performClick();
        SettingItem chosen = (SettingItem) shadowOf(fonts).getResultIntent().getSerializableExtra("data");
        assertEquals("kaiti", chosen.getNameCN());
        // The item's url is the font's path with a "[custom]" marker added.
        assertEquals(font.getPath(), chosen.getUrl().replace("[custom]", ""));
    }
}
