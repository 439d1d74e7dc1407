package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import app.api.BookClubService;

import com.pelverix.R;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** The message centre's notices as a user opens them from the user centre: opened, read and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void aReplyToMyCommentOpensTheCommentFromItsNoticeWhichThenShowsAsRead() throws Exception {
        String replier = myCommentRepliedBy("13800000021");
        MessageCenterActivity center = messageCentre(appStart().get());
        final ListView list = (ListView) center.findViewById(R.id.fg_notice_list);
        assertTrue(idleUntil(() -> rows(list).startsWith(replier + " 回复了你|")));
        final int unread = mark(list);

        list.performItemClick(null, 0, 0);
        DiscussDetailActivity page = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(center).getNextStartedActivity()).setup().get();
        final ListView thread = (ListView) page.findViewById(R.id.act_bcsd_list);
        assertTrue(idleUntil(() -> shownTexts(thread).contains("航标那一章写得真好") && rows(thread).contains("我也喜欢那一章")));
        // back in the centre, its mark is no longer the unread one
        assertTrue(idleUntil(() -> mark(list) != unread));
    }

    @Test
    public void theUserCentresMessageDotGoesOnlyOnceEachNoticeLeftIsRead() throws Exception {
        myCommentRepliedBy("13800000022");
        ActivityController<MainActivity> app = appStart();
        final ListView entries = (ListView) app.get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> dotShown(entries)));
        MessageCenterActivity center = messageCentre(app.get());
        final ListView list = (ListView) center.findViewById(R.id.fg_notice_list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
        // the reply is read and deleted, then 签到有礼 is read: 欢迎使用 is left unread
        list.performItemClick(null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(rows(list).startsWith("签到有礼|"));
        list.performItemClick(null, 0, 0);
        // each notice opens where it points (签到有礼 the sign-in, 欢迎使用 the newest books)
        assertEquals(SignDetailActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        center.finish();
        app.pause().resume();
        MainScreensTest.idle(2000);
        assertTrue(dotShown(entries));

        center = messageCentre(app.get());
        final ListView again = (ListView) center.findViewById(R.id.fg_notice_list);
        assertTrue(idleUntil(() -> rows(again).endsWith("|欢迎使用|12-01 08:00|书架、书城和社区都在这里。|")));
        again.performItemClick(null, 1, 0);
        assertEquals(BookListActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        center.finish();
        app.pause().resume();
        assertTrue(idleUntil(() -> !dotShown(entries)));
    }

    /** I am logged in, with a comment on 星河旅人 that the reader of this phone has replied to: the replier's name. */
    String myCommentRepliedBy(String phone) throws Exception {
        User me = loggedInMember(0);
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        member(phone);
        String replier = AppPreferences.getUserInfo().getNickName();
        new BookClubService().postCommentReply(comment, null, "我也喜欢那一章");
        logIn(me);
        return replier;
    }

    /** From the app's start: the main screen, which starts the setting service, on its user centre. */
    static ActivityController<MainActivity> appStart() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SettingService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SettingService.class, service).create().startCommand(0, 1);
        ((TabHost) app.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(UserCenterFragment.class.getSimpleName());
        return app;
    }

    /** The user centre's 消息中心, tapped. */
    static MessageCenterActivity messageCentre(MainActivity main) throws Exception {
        ListView entries = laidOut((ListView) main.findViewById(R.id.fg_user_center_list_view));
        View row = rowWith(entries, "消息中心");
        entries.performItemClick(row, entries.getPositionForView(row), 0);
        return Robolectric.buildActivity(MessageCenterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Whether the user centre's 消息中心 row shows its dot, as the list draws it now. */
    static boolean dotShown(ListView entries) {
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            View row = entries.getAdapter().getView(i, null, entries);
            if (shownTexts(row).equals("消息中心|")) {
                return row.findViewById(R.id.fg_user_center_tips_read_point).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    /** The colour of the first notice's read mark, as the list draws it now. */
    private static int mark(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return ((GradientDrawable) row.findViewById(R.id.item_msg_center_list_new_msg_status_iv).getBackground()).getColor().getDefaultColor();
    }

}
