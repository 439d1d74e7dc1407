/*
 * Walks paths from MainActivity's tabs into the screens they open: store to book detail, 我的 to
 * account and bill, 我的 to login for a guest, settings to the logout dialog, and the shelf to the
 * reader and the reading record. Each test starts MainActivity through MainScreensTest.start,
 * picks a tab with selectTab, finds a row by its text with rowOf and clicks it, then builds the
 * started activity from the captured intent with Robolectric.buildActivity. The @Before marks
 * hobbies as already chosen for "test".
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Paths a user walks from the app's main screen, a tab's entry and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartPathsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** The clicked view of the list's row that shows this text. */
    static View rowOf(View list, String text) {
        // Lays the view out first so withText can find the text among drawn views. From the view
        // holding the text, the loop climbs parents to the nearest one with a click listener,
        // since the text itself is often not the clickable view.
        laidOutTexts(list);
        View v = withText(list, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A book that the start put on the shelf, tapped in the store, shows its introduction on its detail page. */
    @Test
    public void aShelfBookOpenedFromTheStoreShowsItsIntroduction() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(idleUntil(() -> MainScreensTest.shelfTitles().contains("星河旅人")));
        main.selectTab(1);
        final View pager = main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(idleUntil(() -> shownTexts(pager).contains("热门推荐")));
        rowOf(pager, "星河旅人").performClick();
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(shownTexts(detail.getWindow().getDecorView()), idleUntil(() ->
                shownTexts(detail.findViewById(R.id.act_book_details_desc)).contains("一艘旧货船载着五个人穿过星河")));
    }

    /** The bill of 我的 → 我的账户 opens its page: the user id is sent encrypted with the key of the configs the start fetches. */
    @Test
    public void theBillOfMyAccountOpensItsPageFromTheStart() throws Exception {
        loggedInMember(0);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View account = main.findViewById(R.id.fg_usre_center_head_view_account_layout);
        assertTrue(idleUntil(account::isShown));
        account.performClick();
        final MyAccountActivity my = Robolectric.buildActivity(MyAccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the config with the public key is stored locally, since the bill's user id
        // is sent encrypted with that key.
        assertTrue(idleUntil(() -> app.api.ConfigManager.readLocalConfig(RuntimeEnvironment.getApplication(), "rsa_public_key") != null));
        withText(my.getWindow().getDecorView(), "账单").performClick();
        Intent bill = shadowOf(my).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), bill.getComponent().getClassName());
    }

    /** A guest's 登录 on 我的 opens the login screen (a device starts only the screens its manifest names). */
    @Test
    public void aGuestsLoginOnMyPageOpensTheLoginScreen() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        // Makes Robolectric reject starting any activity the manifest does not declare, so the
        // login screen must be reachable as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View login = main.findViewById(R.id.layout_user_center_header_tmp_user);
        assertTrue(idleUntil(login::isShown));
        login.performClick();
        LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(shownTexts(screen.getWindow().getDecorView()).contains("账号登录"));
    }

    /** A tap on the settings' 退出登录 row, beside its word, asks to log out (the list's item click was a crash past its rows). */
    @Test
    public void aTapOnTheLogoutRowOfTheSettingsAsksToLogOut() throws Exception {
        loggedInMember(0);
        SettingActivity settings = settingsFromMyPage();
        View logout = settings.findViewById(R.id.footer_setting_change_account);
        View footer = (View) logout.getParent();
        int[] at = new int[2];
        footer.getLocationInWindow(at);
        // Touch point: 5 px inside the footer's right edge and at its vertical middle, beside the
        // word rather than on it.
        float x = at[0] + footer.getWidth() - 5, y = at[1] + footer.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Real DOWN and UP events, 50 ms apart, dispatched from the decor view, so the tap goes
        // through normal touch dispatch rather than performClick.
        settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreensTest.idle(500);
        assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您将退出当前账号"));
    }

    /** A book read from the shelf, tapped in the shelf's reading record, opens again in the reader. */
    @Test
    public void aBookOfTheShelfsReadingRecordOpensInTheReader() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        // The last child of the shelf frame holds the book list.
        final View books = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(idleUntil(() -> laidOutTexts(books).contains("星河旅人")));
        rowOf(books, "Pelverix").performClick();
        // The first click opens a group; the wait is for the 林远 row it shows.
        assertTrue(idleUntil(() -> withText(books, "林远") != null));
        rowOf(books, "林远").performClick();
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent read = shadowOf(main).getNextStartedActivity();
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class, read).setup();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        reader.get().onBackPressed();
        MainScreensTest.idle(500);
        // The reader is fully torn down before the reading record is opened from the shelf.
        reader.pause().stop().destroy();

        main.findViewById(R.id.fg_book_shelf_reading_record).performClick();
        final MyReadingRecordActivity record = Robolectric.buildActivity(MyReadingRecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View list = record.findViewById(android.R.id.content);
        assertTrue(idleUntil(() -> laidOutTexts(list).contains("星河旅人")));
        rowOf(list, "星河旅人").performClick();
        Intent again = shadowOf(record).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), again.getComponent().getClassName());
        // The record reopens the same book, id "1001", in the reader.
        assertEquals("1001", again.getStringExtra("book_id"));
    }
}
