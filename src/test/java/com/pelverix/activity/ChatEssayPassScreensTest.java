package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.im.ChatActivity;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Community;

/** Chat with book friends, each job from the screen that starts it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatEssayPassScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** No one is logged in (the preferences outlive a test); the authenticator is registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** The user's home page, once its friend bar shows. */
    private PersonHomePageActivityNew homePage(String userId) throws Exception {
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, userId)).setup().get();
        assertTrue(idleUntil(() -> page.findViewById(R.id.act_person_hp_friend_status_tv).isShown()
                || page.findViewById(R.id.act_person_hp_friend_status_delete).isShown()));
        return page;
    }

    @Test
    public void aFriendDeletedOnTheirHomePageIsOfferedAsAFriendAgainThere() throws Exception {
        String friend = member("13800000301");
        String me = member("13800000302");
        homePage(friend).findViewById(R.id.act_person_hp_friend_status_tv).performClick();
        Community c = Community.of(backend);
        assertTrue(idleUntil(() -> {
            synchronized (backend.data) {
                return c.kept(me).friends.contains(friend);
            }
        }));
        PersonHomePageActivityNew page = homePage(friend);
        assertTrue(idleUntil(() -> page.findViewById(R.id.act_person_hp_friend_status_delete).isShown()));
        page.findViewById(R.id.act_person_hp_friend_status_delete).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("是否删除好友？|否|是|", shownTexts(dialog));
        withText(dialog, "是").performClick();
        assertTrue(idleUntil(() -> "删除好友成功!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(idleUntil(() -> {
            synchronized (backend.data) {
                return !c.kept(me).friends.contains(friend);
            }
        }));
        // their page, opened again, offers the friendship again (it said 申请中..., and a tap only 等待审核!)
        TextView status = (TextView) homePage(friend).findViewById(R.id.act_person_hp_friend_status_tv);
        assertEquals("+ 好友", status.getText().toString());
    }

    @Test
    public void anotherMemberLoggedInOnThePhoneSeesNeitherTheFirstsBookFriendsNorTheirLetters() throws Exception {
        String friend = member("13800000311");
        backend.data.users.get(friend).nickName = "星河书友";
        member("13800000312");
        homePage(friend).findViewById(R.id.act_person_hp_friend_status_tv).performClick();
        PersonHomePageActivityNew page = homePage(friend);
        View letter = page.findViewById(R.id.act_person_hp_friend_private_msg_iv);
        assertTrue(idleUntil(letter::isShown));
        letter.performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        View input = chat.findViewById(R.id.chat_view);
        ((EditText) CommunityScreensTest.find(input, EditText.class, null)).setText("只给你看的话");
        withText(input, "发送").performClick();
        assertTrue(idleUntil(() -> laidOutTexts(chat.getWindow().getDecorView()).contains("只给你看的话")));
        chat.finish();

        member("13800000313");
        final MyBookFriendsActivity friends = Robolectric.buildActivity(MyBookFriendsActivity.class,
                MyBookFriendsActivity.createIntent(ctx)).setup().get();
        assertTrue(idleUntil(() -> laidOutTexts(friends.getWindow().getDecorView()).contains("还没有书友呢,快去添加吧")));
        assertFalse(laidOutTexts(friends.getWindow().getDecorView()).contains("星河书友"));
        assertEquals("+ 好友", ((TextView) homePage(friend).findViewById(R.id.act_person_hp_friend_status_tv)).getText().toString());
        ChatActivity mine = Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(ctx, friend)).setup().get();
        assertFalse(laidOutTexts(mine.getWindow().getDecorView()).contains("只给你看的话"));
    }
}
