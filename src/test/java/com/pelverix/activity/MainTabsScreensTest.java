/*
 * Drives the main screen and several of its secondary screens through user-level actions. These
 * include switching tabs, the shelf's add menu, bookmarking in the reader, the home-screen widget,
 * the settings preference dot, logout, and the look of two dialogs. Actions are taken with
 * performClick or key events, and results are read back from fragments, popups, toasts, dialogs
 * and preferences. Screens that the app starts are not launched by Robolectric, so each test
 * builds them from the recorded intent. Asynchronous outcomes are polled with waitFor and
 * asserted, so a condition that never holds fails the test.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookCityFragment;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.CirclePublicChoiceDialog;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.MyAppWidgetProviderNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** The main screen's tabs, the shelf's add menu, bookmarks, the widget and logout, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsScreensTest extends ScreenServer {

    /**
     * Runs before every test, so each one starts with the hobby-selected preference set to true.
     */
    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** The tab bar's entry of the page: the host keeps the tabs' views itself. */
    private static View tab(TabHost host, Class<?> page) {
        // The spec is found by the page class's simple name, the same tag that shows() uses for
        // the fragment, and its indicator view is the clickable tab.
        ShadowTabHost tabs = Shadow.extract(host);
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(page.getSimpleName()))).getIndicatorAsView();
    }

    /** Whether the tab's page is the one that shows. */
    private static boolean shows(MainActivity main, Class<?> page) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(page.getSimpleName());
        // isVisible is false for a fragment that is hidden, not added, or without an attached
        // view, so a page kept in the manager but hidden counts as not showing.
        return f != null && f.isVisible();
    }

    @Test
    public void tappingATabOpensItsOwnPage() throws Exception {
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        assertTrue(shows(main, BookShelfFragment.class));
        tab(host, BookCityFragment.class).performClick();
        // Both conditions are awaited together, so the test passes only once the new page shows
        // and the old one is gone.
        assertTrue(MainScreensTest.waitFor(() -> shows(main, BookCityFragment.class) && !shows(main, BookShelfFragment.class)));
        // The store's card headers show their titles, and no placeholder words.
        final View store = main.findViewById(R.id.fg_book_city_view_pager);
        // Card headers are checked in shownTexts' pipe-terminated form. The header title is
        // awaited first, and only then are the placeholder words checked, with the full text as
        // the failure message.
        assertTrue(MainScreensTest.waitFor(() -> shownTexts(store).contains("热门推荐|")));
        assertFalse(shownTexts(store), shownTexts(store).contains("tmp|") || shownTexts(store).contains("返回|"));
        tab(host, UserCenterFragment.class).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shows(main, UserCenterFragment.class) && !shows(main, BookCityFragment.class)));
        tab(host, BookShelfFragment.class).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shows(main, BookShelfFragment.class)));
    }

    /**
     * Robolectric records the last PopupWindow shown, so this must be called again after each
     * click that opens a new popup.
     */
    static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void theShelfsAddMenuNamesItsEntriesAndEachLeadsToItsScreen() throws Exception {
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        // The feed pool's guide, once tapped, opens the shelf's menu; its 导入书籍 opens the add menu.
        shelf.showFeedGuideStep1();
        // Tapping the guide opens the shelf's sort menu, which the next latestPopup call returns.
        latestPopup().findViewById(R.id.pop_feed_guide_setp1_ll).performClick();
        View sort = latestPopup();
        assertEquals("编辑书架|导入书籍|养肥区|", shownTexts(sort));
        sort.findViewById(R.id.popup_book_sort_tv_sort_import_book).performClick();
        View menu = latestPopup();
        assertEquals("导入本机书籍|去书城下载更多|WiFi传书|从云书架导入|", shownTexts(menu));

        // Each entry's started activity is read straight after its click, so each assertion pairs
        // an entry with its own target screen.
        menu.findViewById(R.id.popup_book_shelf_add_import_local).performClick();
        assertEquals(FileBrowserActivity.class.getName(), MainScreensTest.next(main).getComponent().getClassName());
        menu.findViewById(R.id.popup_book_shelf_add_import_from_yun).performClick();
        assertEquals(UserCloudBookShelfCategoryActivity.class.getName(), MainScreensTest.next(main).getComponent().getClassName());
        // This entry starts no activity and instead switches the main screen to the store tab.
        menu.findViewById(R.id.popup_book_shelf_add_download_more).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shows(main, BookCityFragment.class)));
    }

    @Test
    public void aBookmarkSetInTheReaderIsListedOnceAsOneCard() throws Exception {
        // setup runs the activity through create, start and resume, and the idle that follows
        // gives queued work time to run before the menu is used.
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        // 更多, then 书签: the reader keeps a bookmark of its page.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        latestPopup().findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast())));
        // The chapter title is read while the bookmarked page is still showing, for comparison
        // with the card later.
        String chapter = ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString();

        // 目录, then its bookmarks tab.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        // The directory screen is built from the intent the reader started for a result, because
        // Robolectric only records it.
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        ((ViewGroup) dir.findViewById(R.id.act_tabhost_tabs)).getChildAt(1).performClick();
        MainScreensTest.idle(2000);
        ListView list = (ListView) dir.findViewById(R.id.act_book_mark_note_lv);
        // One card: the chapter's title, the page's text, and when it was set, each once.
        String[] card = shownTexts(list).split("\\|");
        assertEquals(3, card.length);
        assertEquals(chapter, card[0]);
        // The excerpt must be longer than 20 characters and must appear in the reader's page once
        // the U+3000 ideographic spaces are stripped from the page text.
        assertTrue(card[1], card[1].length() > 20 && page(reader).replace("\u3000", "").contains(card[1]));
        assertEquals("刚刚", card[2]);
    }

    @Test
    public void theHomeScreenWidgetShowsTheServersBooks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget registers a widget instance of the provider, and its id is what the update
        // broadcast below is aimed at.
        final int id = shadowOf(widgets).createWidget(MyAppWidgetProviderNew.class, R.layout.app_widget_display_layout);
        // The broadcast is addressed explicitly to the provider class and carries only this id, so
        // the provider's update runs for this widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MyAppWidgetProviderNew.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The server's widget books are the bestsellers of the user's audience (women's, the default) first.
        assertTrue(MainScreensTest.waitFor(() -> shownTexts(shadowOf(widgets).getViewFor(id)).contains("星辰之下|海边的书店|猫咪日记|")));
        // Checked after the titles have arrived, so the empty-data text may not show alongside
        // them.
        assertFalse(shownTexts(shadowOf(widgets).getViewFor(id)).contains("暂无数据"));
    }

    @Test
    public void theSettingsPreferenceDotGoesOnceThePreferenceScreenIsOpened() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
        final ListView rows = (ListView) settings.findViewById(R.id.act_setting_list);
        int at = 0;
        // Each row's view is built from the adapter until one contains the label. The index is
        // then copied into a final local so the lambdas below can use it.
        while (!shownTexts(rows.getAdapter().getView(at, null, rows)).contains("喜好设置")) {
            at++;
        }
        final int row = at;
        assertEquals(View.VISIBLE, rows.getAdapter().getView(row, null, rows).findViewById(R.id.item_setting_read_point).getVisibility());
        // The click is made through the list with a null view, and the started intent is then
        // built into PreferenceChoiceActivity by hand.
        rows.performItemClick(null, row, row);
        Robolectric.buildActivity(PreferenceChoiceActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        // The row's view is rebuilt from the adapter on each poll, so the check sees the dot's
        // current state rather than a stale view.
        assertTrue(MainScreensTest.waitFor(() -> rows.getAdapter().getView(row, null, rows).findViewById(R.id.item_setting_read_point).getVisibility() == View.GONE));
    }

    /** The settings' logout dialog, from its footer entry. */
    private static DialogFragment logoutDialog(SettingActivity settings) {
        TextView entry = (TextView) settings.findViewById(R.id.footer_setting_change_account);
        assertEquals("退出登录", entry.getText().toString());
        entry.performClick();
        // Committing pending transactions makes the dialog fragment's add take effect now, so the
        // tag lookup below finds it.
        settings.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(CirclePublicChoiceDialog.getDialogTag());
    }

    @Test
    public void theLogoutDialogKeepsItsTextAndAnswerWhenTheScreenIsRecreated() throws Exception {
        registerAuthenticator();
        // u is the member signed in for this test, and its id is what the logout check compares
        // against.
        User u = loggedInMember(0);
        org.robolectric.android.controller.ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup();
        logoutDialog(controller.get());
        // recreate destroys and rebuilds the activity, so the dialog found afterwards is the one
        // the fragment manager restored under the same tag.
        controller.recreate();
        MainScreensTest.idle(500);
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(CirclePublicChoiceDialog.getDialogTag());
        assertEquals("您将退出当前账号", ((TextView) dialog.getView().findViewById(R.id.dialog_circle_choice_title_tv)).getText().toString());
        dialog.getView().findViewById(R.id.dialog_circle_choice_ok_tv).performClick();
        // A non-null user whose id differs from the member's shows the logout took effect with
        // another user in place.
        assertTrue(MainScreensTest.waitFor(() -> AppPreferences.getUserInfo() != null && !u.id.equals(AppPreferences.getUserInfo().getUserID())));
    }

    @Test
    public void logoutFromTheSettingsTakesEffectOnConfirmAndNotOnCancel() throws Exception {
        registerAuthenticator();
        User u = loggedInMember(0);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
        DialogFragment dialog = logoutDialog(settings);
        TextView cancel = (TextView) dialog.getView().findViewById(R.id.dialog_circle_choice_esc_tv);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        // The idle gives any work triggered by cancel time to run before the user is checked as
        // unchanged.
        MainScreensTest.idle(1000);
        assertEquals(u.id, AppPreferences.getUserInfo().getUserID());

        // The dialog is opened again and fetched by tag, so this is a fresh dialog rather than the
        // cancelled one.
        dialog = logoutDialog(settings);
        TextView ok = (TextView) dialog.getView().findViewById(R.id.dialog_circle_choice_ok_tv);
        assertEquals("确认", ok.getText().toString());
        ok.performClick();
        assertTrue(MainScreensTest.waitFor(() -> "退出登录成功!".equals(ShadowToast.getTextOfLatestToast())));
        // a guest is signed in in the member's place
        assertTrue(MainScreensTest.waitFor(() -> AppPreferences.getUserInfo() != null && !u.id.equals(AppPreferences.getUserInfo().getUserID())));
        // The footer offers 登录 again.
        TextView entry = (TextView) settings.findViewById(R.id.footer_setting_change_account);
        assertTrue(MainScreensTest.waitFor(() -> "登录".equals(entry.getText().toString())));
    }

    /** The dialog on show that holds the view, once it shows. */
    static Dialog shownDialogWith(int viewId) throws Exception {
        // A one-element array is used because the lambda may only capture effectively final
        // locals. Of several matching dialogs, the last one in the shown list is kept.
        final Dialog[] found = new Dialog[1];
        assertTrue(MainScreensTest.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(viewId) != null) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** The card as a user sees it, drawn. */
    private static Bitmap drawn(View card) {
        // The bitmap takes the card's laid-out size, and createBitmap throws
        // IllegalArgumentException if either size is zero.
        Bitmap shot = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(shot));
        return shot;
    }

    /** The update notice the main screen shows at its start is a white card (it was see-through, its dark words on the dimmed screen), and its update button shows on it. */
    @Test
    public void theUpdateNoticeIsAWhiteCardWhoseUpdateButtonShows() throws Exception {
        new MainScreensTest().newInstall();
        // returningUser is called again after newInstall, so the hobby flag is set as in the other
        // tests.
        returningUser();
        SupperApplication.launchCount.set(-1);
        MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        Dialog update = shownDialogWith(R.id.layout_app_update_ver);
        // The card is the parent of the version view, and it is what gets drawn.
        View card = (View) update.findViewById(R.id.layout_app_update_ver).getParent();
        // The sampled pixel sits one row down in the card's last column, inside its edge, and
        // 0xFFFFFFFF is opaque white in ARGB.
        assertEquals(0xFFFFFFFF, drawn(card).getPixel(card.getWidth() - 1, 1));
        // Its update button, the platform's white download glyph, is tinted so that it shows on the card.
        ColorStateList tint = ((ImageView) update.findViewById(R.id.layout_app_update_btn)).getImageTintList();
        // A null tint or a white default colour would leave the white glyph unseen on the white
        // card.
        assertTrue(tint != null && tint.getDefaultColor() != 0xFFFFFFFF);
    }

    /** 充值's 帮助, in the tab's title bar, shows its words on a white card (it was see-through). */
    @Test
    public void theRechargeTabsHelpShowsItsWordsOnAWhiteCard() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        // Index 2 selects the third tab.
        main.selectTab(2);
        View help = withText(main.findViewById(android.R.id.tabcontent), "帮助");
        // The climb goes up from the label until it reaches the ancestor holding the click
        // listener, since the label itself may not be the clickable view.
        while (!help.hasOnClickListeners()) {
            help = (View) help.getParent();
        }
        help.performClick();
        Dialog dialog = shownDialogWith(R.id.layout_rec_help_desc);
        TextView words = (TextView) dialog.findViewById(R.id.layout_rec_help_desc);
        // The help text is awaited until it contains the expected word before the card is drawn.
        assertTrue(MainScreensTest.waitFor(() -> words.getText().toString().contains("金币")));
        View card = (View) words.getParent();
        assertEquals(0xFFFFFFFF, drawn(card).getPixel(card.getWidth() - 1, 1));
    }
}
