package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.api.UserService;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.im.IMHelper;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;
import server.Community;
import server.User;

/** Friends, home pages and messages: each job from the screen that starts it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendStatusScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A new install, with no chapters kept by an earlier test; nobody logged in. */
    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** A member the server knows, with an id of this test's own, as BookFriendChatScreensTest makes them. */
    private User account(String id, String nick) {
        BookFriendChatScreensTest members = new BookFriendChatScreensTest();
        members.backend = backend;
        return members.account(id, nick);
    }

    /** Four books uploaded by the owner (ids PREFIX1..4), so that their home page offers 查看全部 of the private library. */
    static void fourUploads(AppServer backend, User owner, String prefix) {
        for (int i = 1; i <= 4; i++) {
            JsonObject up = new JsonObject();
            up.addProperty("id", prefix + i);
            up.addProperty("title", "港口" + i);
            up.addProperty("author", "林远");
            up.addProperty("img", "upload/" + prefix + i + ".png");
            Community.of(backend).kept(owner.id).uploads.add(up);
        }
    }

    @Test
    public void aFriendLoggedInFromAPrivateLibrarysAddButtonOpensItsBooksOnTheHomePageBack() throws Exception {
        User owner = account("300101", "星河书友");
        logIn(owner);
        assertTrue(new UserService().createDiscuss("100301", "师父到底在哪里呢"));
        fourUploads(backend, owner, "u90");
        User me = account("300102", "Reader");
        logIn(me);
        IMHelper.getInstance().addContact2(owner.id, null, null);
        assertTrue(idleUntil(() -> {
            synchronized (backend.data) {
                return Community.of(backend).kept(me.id).friends.contains(owner.id);
            }
        }));
        // the phone as new: what was done so far was done on other phones
        AccountManager accounts = AccountManager.get(ctx);
        for (Account a : accounts.getAccounts()) {
            accounts.removeAccountExplicitly(a);
        }
        AppPreferences.setUserInfo2(null, "test");

        // the app's start makes a temporary user; the reader's 评论, a discussion, its writer's face
        MessageJobsScreensTest.appStart();
        assertTrue(idleUntil(() -> AppPreferences.getUserInfo() != null && AppPreferences.getUserInfo().isTempUser()));
        DiscussDetailActivity detail = BookEndJobsScreensTest.discussionFromTheReader("师父到底在哪里呢");
        detail.findViewById(R.id.layout_comment_banner_icon_id).performClick();
        ActivityController<PersonHomePageActivityNew> home = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        final PersonHomePageActivityNew page = home.get();
        final View face = page.getWindow().getDecorView();
        assertTrue(laidOutTexts(face), idleUntil(() -> laidOutTexts(face).contains("|+ 好友|星河书友|")
                && laidOutTexts(face).contains("|港口2|查看全部|")));

        // 查看全部, and in the private library + 好友: the login that it asks for, as the friend
        page.findViewById(R.id.head_ph_bk_store_look_all_layout).performClick();
        home.pause();
        ActivityController<PrivateLibraryActivity> library = Robolectric.buildActivity(PrivateLibraryActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        final View add = withText(library.get().getWindow().getDecorView(), "+ 好友");
        add.performClick();
        logIn(me);
        assertTrue(idleUntil(() -> !add.isShown()));
        library.pause().stop().destroy();
        home.resume();

        // back on the home page: a friend's bar, the comments once, and the private library's books open
        assertTrue(idleUntil(() -> page.findViewById(R.id.act_person_hp_friend_private_msg_iv).isShown()
                && page.findViewById(R.id.act_person_hp_friend_status_delete).isShown()));
        assertTrue(laidOutTexts(face), laidOutTexts(face).endsWith("|查看全部||TA的评论|“师父到底在哪里呢”|《青山剑客》 第一回 下山|点赞 0|回复 0||"));
        while (shadowOf(page).getNextStartedActivity() != null) {
            // the screens that the login opened
        }
        ((View) withText(face, "港口3").getParent()).performClick();
        runDue(100);
        Intent opened = shadowOf(page).getNextStartedActivity();
        // it said 需添加好友以获得用户授权!
        assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), BookDetailsActivity.class.getName(),
                opened == null ? null : opened.getComponent().getClassName());
    }

    @Test
    public void theMessageCentresClearLeavesNoNoticeWhenItOpensAgainNorTheUserCentresDot() throws Exception {
        logIn(account("300201", "Reader"));
        ActivityController<MainActivity> app = MessageJobsScreensTest.appStart();
        final ListView entries = (ListView) app.get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> MessageJobsScreensTest.dotShown(entries)));
        MessageCenterActivity center = MessageJobsScreensTest.messageCentre(app.get());
        final View notices = center.findViewById(R.id.act_msg_center_viewPager);
        assertTrue(idleUntil(() -> laidOutTexts(notices).contains("欢迎使用")));
        withText(center.getWindow().getDecorView(), "清空").performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertEquals("还没消息哦|", laidOutTexts(notices));
        center.finish();
        app.pause().resume();
        assertTrue(idleUntil(() -> !MessageJobsScreensTest.dotShown(entries)));
        final View again = MessageJobsScreensTest.messageCentre(app.get()).findViewById(R.id.act_msg_center_viewPager);
        MainScreensTest.idle(2000);
        assertTrue(laidOutTexts(again), idleUntil(() -> "还没消息哦|".equals(laidOutTexts(again))));
    }
}
