/*
 * Checks what the 我的 tab and the message centre show when one member logs out and another logs in,
 * using two members on the test server. The first member's notices and reply come from
 * MessageJobsScreensTest's helpers. switchTo then logs out in settings and logs the second member
 * in through the login screen that settings starts. Each test starts with no member stored and the
 * authenticator registered.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.User;

/** Accounts and messages: what the screens show once another member logs in, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtherMemberLoginScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        // No member is stored at the start, so only the members a test logs in are involved.
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** Another member the server knows, with a phone and a password. */
    User secondMember() {
        User b = new User("200002");
        b.account = b.phone = "13900000002";
        b.password = "secret2";
        b.nickName = "Second";
        // Adding the user to the server's users under its id lets the server find this member when
        // logIn is called.
        backend.data.users.put(b.id, b);
        return b;
    }

    /** 我的 → 设置: 退出登录, then 登录 (the login screen that it starts) as the next member, back on 我的. */
    static void switchTo(User next, ActivityController<MainActivity> main, ListView centre) throws Exception {
        SettingActivity settings = AccountJobsScreensTest.loggedOutInSettings(main, centre);
        AccountJobsScreensTest.tap(withText(settings.getWindow().getDecorView(), "登录"));
        // Settings starts the login screen for a result; the test logs in directly and then
        // returns RESULT_OK itself.
        ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginActivityNew.class.getName(), asked.intent.getComponent().getClassName());
        logIn(next);
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Settings finishes once it gets RESULT_OK.
        assertTrue(settings.isFinishing());
        // Resuming the main screen lets 我的 reload for the member now logged in.
        main.resume();
    }

    @Test
    public void theMessageDotOfAMemberWithAnUnreadReplyGoesWhenAMemberWithNoneLogsIn() throws Exception {
        MessageJobsScreensTest messages = new MessageJobsScreensTest();
        // This helper shares the server, so the reply data it adds is seen by this test's app.
        messages.backend = backend;
        messages.myCommentRepliedBy("13800000031");
        User next = secondMember();
        ActivityController<MainActivity> main = MessageJobsScreensTest.appStart();
        final ListView centre = (ListView) main.get().findViewById(R.id.fg_user_center_list_view);
        // the notices that both members get are read, the reply to the first member's comment is not
        MessageCenterActivity notices = MessageJobsScreensTest.messageCentre(main.get());
        final ListView list = (ListView) notices.findViewById(R.id.fg_notice_list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
        // Positions 1 and 2 are opened, and position 0 stays unread.
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 2, 0);
        notices.finish();
        // Pausing and resuming makes the main screen show the dot again.
        main.pause().resume();
        assertTrue(idleUntil(() -> MessageJobsScreensTest.dotShown(centre)));

        switchTo(next, main, centre);
        // The header must show Second before the dot is checked, so the check is not made while
        // the first member is still shown.
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("Second|")));
        assertTrue(idleUntil(() -> !MessageJobsScreensTest.dotShown(centre)));
        notices = MessageJobsScreensTest.messageCentre(main.get());
        final ListView theirs = (ListView) notices.findViewById(R.id.fg_notice_list);
        // The new member has two notices, one fewer than the first member's three, and none of
        // them is a reply.
        assertTrue(idleUntil(() -> theirs.getAdapter().getCount() == 2));
        assertFalse(rows(theirs).contains("回复了你"));
    }
}
