package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The marks and counts the app shows and clears, as a user meets them from the app's start, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BadgesPassScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** The two other notices read, the reply left unread is deleted (long press, 确定): 我的 shows no 消息中心 dot on coming back. */
    @Test
    public void theMessageDotGoesWhenTheOnlyUnreadNoticeIsDeleted() throws Exception {
        MessageJobsScreensTest jobs = new MessageJobsScreensTest();
        jobs.backend = backend;
        jobs.myCommentRepliedBy("13800000041");
        ActivityController<MainActivity> app = MessageJobsScreensTest.appStart();
        final ListView entries = (ListView) app.get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> MessageJobsScreensTest.dotShown(entries)));
        MessageCenterActivity center = MessageJobsScreensTest.messageCentre(app.get());
        final ListView list = (ListView) center.findViewById(R.id.fg_notice_list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 2, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(rows(list), list.getAdapter().getCount() == 2);
        center.finish();
        app.pause().resume();
        assertTrue(idleUntil(() -> !MessageJobsScreensTest.dotShown(entries)));
    }
}
