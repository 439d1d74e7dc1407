/*
 * Follows the user centre's "new" dots across a session and across restarts of the app. The first
 * test starts with a notice dot, clears it in the message centre, then has another member reply to
 * the user's comment and checks that the dot returns when the user centre tab is shown again. The
 * second test checks that the 设置 row's dot goes once the preference screen is opened and stays
 * gone for a second start. Both rely on helpers shared with other screen tests for starting the
 * app, finding rows and waiting on the main looper.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import app.api.BookClubService;

import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** The app's marks for new things, as a user meets them from the app's start, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewMarksScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        // Stored user info is cleared so each test starts logged out unless it logs a member in
        // itself.
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void aReplyThatComesWhileTheAppRunsShowsTheMessageDotWhenTheUserCentreIsShownAgain() throws Exception {
        User me = loggedInMember(0);
        // The returned comment id is what the second member replies to later, so the reply lands
        // on this member's comment.
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        ActivityController<MainActivity> app = MessageJobsScreensTest.appStart();
        final ListView entries = (ListView) app.get().findViewById(R.id.fg_user_center_list_view);
        // The dot must already be on at start, before any notice has been seen.
        assertTrue(idleUntil(() -> MessageJobsScreensTest.dotShown(entries)));
        // the notices seen and cleared: no dot
        MessageCenterActivity center = MessageJobsScreensTest.messageCentre(app.get());
        final ListView notices = (ListView) center.findViewById(R.id.fg_notice_list);
        assertTrue(idleUntil(() -> notices.getAdapter().getCount() == 2));
        // 清空 only asks for confirmation; the notices are cleared when 确定 is pressed in the dialog
        // that follows.
        withText(center.getWindow().getDecorView(), "清空").performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        center.finish();
        // Pausing and resuming the main screen makes the user centre read its marks again; without
        // this, the dot would stay as first drawn.
        app.pause().resume();
        assertTrue(idleUntil(() -> !MessageJobsScreensTest.dotShown(entries)));

        // another reader replies to my comment while I am on the shelf; 我的, shown again, marks it
        member("13800000031");
        // This is posted while the second member's session is current, so the reply comes from
        // someone else; logIn then restores the first member.
        new BookClubService().postCommentReply(comment, null, "我也喜欢那一章");
        logIn(me);
        TabHost tabs = (TabHost) app.get().findViewById(android.R.id.tabhost);
        // Switching to the shelf and back re-shows the user centre without a resume, which is the
        // path under test here.
        tabs.setCurrentTabByTag(BookShelfFragment.class.getSimpleName());
        tabs.setCurrentTabByTag(UserCenterFragment.class.getSimpleName());
        assertTrue(idleUntil(() -> MessageJobsScreensTest.dotShown(entries)));
    }

    /** Whether the user centre's row of this name shows its dot, as the list draws it now. */
    private static boolean dotOn(ListView entries, String name) {
        // laidOut forces the list to create its row views, so the row and its dot reflect the
        // current data.
        View row = rowWith(laidOut(entries), name);
        return row.findViewById(R.id.fg_user_center_tips_read_point).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theUserCentresSettingsDotGoesOncePreferencesAreOpenedAndStaysGoneAtTheNextStart() throws Exception {
        ActivityController<MainActivity> app = MessageJobsScreensTest.appStart();
        final ListView entries = (ListView) app.get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(dotOn(entries, "设置"));
        View row = rowWith(entries, "设置");
        entries.performItemClick(row, entries.getPositionForView(row), 0);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup().get();
        ListView rows = laidOut((ListView) settings.findViewById(R.id.act_setting_list));
        row = rowWith(rows, "喜好设置");
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        // Only building and finishing the preference screen is needed; opening it is what clears
        // the dot.
        Robolectric.buildActivity(PreferenceChoiceActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get().finish();
        settings.finish();
        app.pause().resume();
        assertTrue(idleUntil(() -> !dotOn(entries, "设置")));

        // A second start builds a new MainActivity, so the dot can only stay off if its cleared
        // state was stored outside the first activity.
        ListView again = (ListView) MessageJobsScreensTest.appStart().get().findViewById(R.id.fg_user_center_list_view);
        assertFalse(dotOn(again, "设置"));
    }
}
