/*
 * Drives the app's screens under Robolectric against the ScreenServer backend and checks that each
 * reply matches what the screen asked for: the free channel's tab buttons, a category ordered by
 * collections, the home widget after a preference choice, and the sign-in week when the device
 * clock is in a zone east of the server's. Each test builds the next activity from the intent the
 * previous screen started, then waits with idleUntil until the laid-out or shown texts change.
 * Shared state (AppPreferences, backend data, Data.clockShift and the default time zone) is set
 * inside each test, and the time zone is restored in a finally block.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.model.Category;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.MyAppWidgetProviderNew;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Community;
import server.Data;

/** Replies that follow what the app asks (the free channel's buttons, the widget's audience) and the sign-in week in another zone. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesScreensTest extends ScreenServer {

    @Test
    public void theFreeChannelsButtonsEachShowTheirOwnBooks() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        // tab_index 1 opens the main screen on the book store tab, whose view pager is looked up
        // next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1)).setup().get();
        final View store = main.findViewById(R.id.fg_book_city_view_pager);
        // The 限免 entry arrives in a server reply, so the test waits until it is laid out before
        // tapping it.
        assertTrue(idleUntil(() -> withText(store, "限免") != null));
        StoreDetailScreensTest.tap(store, "限免");
        HotActivity free = Robolectric.buildActivity(HotActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View screen = free.getWindow().getDecorView();

        // 男生: the men's limited-free books only
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("铁甲少年")));
        // Neither of the other channels' books may show, so a reply that ignored the chosen button
        // fails here.
        assertFalse(laidOutTexts(screen), laidOutTexts(screen).contains("猫咪日记") || laidOutTexts(screen).contains("古城往事"));
        free.findViewById(R.id.main_tab_bar_layout_radio_button_woman).performClick();
        // Each button is checked for its own book and also against the previous button's book,
        // which shows the list was replaced rather than added to.
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("猫咪日记") && !laidOutTexts(screen).contains("铁甲少年")));
        free.findViewById(R.id.main_tab_bar_layout_radio_button_pub).performClick();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("古城往事") && !laidOutTexts(screen).contains("猫咪日记")));
    }

    @Test
    public void aCategoryByCollectionsListsTheMostCollectedBooksFirst() throws Exception {
        // another reader collected 铁甲少年
        Community.of(backend).kept("300001").collectedBooks.add("1008");
        // Only the id and name are set on the category handed to the screen's intent.
        Category scifi = new Category();
        scifi.setId("3");
        scifi.setName("科幻");
        ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                ClassifyDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), scifi)).setup().get();
        final View content = category.findViewById(android.R.id.content);
        // 按热门: the bestseller 星河旅人 first
        assertTrue(laidOutTexts(content), idleUntil(() -> before(content, "星河旅人|", "铁甲少年|")));
        StoreDetailScreensTest.tap(content, "按收藏");
        assertTrue(laidOutTexts(content), idleUntil(() -> before(content, "铁甲少年|", "星河旅人|")));
        // The collection order is also checked on the request itself: the recorded backend calls
        // must carry Order=5, not just the reordered list.
        assertTrue(backend.data.calls.toString().contains("Order=5"));
    }

    @Test
    public void theWidgetShowsTheBooksOfTheReadersChoice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget instantiates the provider with this layout and returns the widget id that
        // every later read of its views uses.
        final int id = shadowOf(widgets).createWidget(MyAppWidgetProviderNew.class, R.layout.app_widget_display_layout);
        // the new widget's own load (women's books, the default) ends first, so that it can't land after the choice's
        assertTrue(idleUntil(() -> shownTexts(shadowOf(widgets).getViewFor(id)).contains("星辰之下")));
        // the reader chooses men's books on the preference screen (women's are the default): men's bestsellers first
        PreferenceChoiceActivityNew choice = Robolectric.buildActivity(PreferenceChoiceActivityNew.class,
                new Intent(app, PreferenceChoiceActivityNew.class)).setup().get();
        // Tapping the male option changes the preference, after which the widget is expected to
        // reload with men's books.
        choice.findViewById(R.id.male).performClick();
        // The three titles must appear in this order, each followed by the | separator the texts
        // are joined with.
        assertTrue(idleUntil(() -> shownTexts(shadowOf(widgets).getViewFor(id)).contains("星河旅人|青山剑客|铁甲少年|")));
        assertFalse(shownTexts(shadowOf(widgets).getViewFor(id)).contains("星辰之下"));
    }

    /**
     * The sign button's label tells whether today can still be signed and how many days are left
     * to repair.
     */
    private static String submit(SignDetailActivity sign) {
        return ((TextView) sign.findViewById(R.id.sign_submit)).getText().toString();
    }

    @Test
    public void onAMachineEastOfTheAppsZoneADaySignedStaysSigned() throws Exception {
        // The default zone is saved so the finally block can restore it; otherwise later tests in
        // the same JVM would run on Tokyo time.
        TimeZone zone = TimeZone.getDefault();
        // Asia/Tokyo is GMT+9, one hour ahead of the GMT+8 used for the server's clock below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            AppPreferences.setUserInfo2(null, "test");
            registerAuthenticator();
            loggedInMember(0);
            // the server's clock on this week's Wednesday, noon in GMT+8
            Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            // Setting DAY_OF_WEEK keeps the current week, so the date moves to this week's
            // Wednesday, which may be earlier or later than today.
            at.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            at.set(Calendar.HOUR_OF_DAY, 12);
            // The shift is the chosen moment minus now, in milliseconds; if the real time is
            // Friday 12:xx in GMT+8, it is -172800000, two days back.
            Data.clockShift = at.getTimeInMillis() - System.currentTimeMillis();

            SignDetailActivity sign = signScreen();
            assertEquals("今日签到", submit(sign));
            sign.findViewById(R.id.sign_submit).performClick();
            // String.valueOf turns a missing toast into the text "null" instead of throwing, so
            // the wait simply keeps polling.
            assertTrue(idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("代金券")));
            // a newly opened screen: Wednesday is signed, Monday and Tuesday are left to repair
            assertEquals("补签2天", submit(signScreen()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
