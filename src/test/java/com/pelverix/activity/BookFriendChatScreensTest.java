package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cq.lanniser.imui.chatinput.photo.SelectPhotoView;
import com.cq.lanniser.imui.messages.MessageList;
import com.pelverix.R;
import com.pelverix.im.ChatActivity;
import com.pelverix.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Community;
import server.User;

/** Chat with book friends, each job from the screen that starts it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookFriendChatScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** No one is logged in (the preferences outlive a test); the authenticator is registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * A member the server knows, with an id of this test's own: the IM stand-in keeps each account's
     * contacts and letters for the run, and the server gives its new members the same ids in each test.
     */
    User account(String id, String nick) {
        User u = new User(id);
        u.account = u.phone = "139" + id + "00";
        u.password = "secret1";
        u.nickName = nick;
        backend.data.users.put(id, u);
        return u;
    }

    /** That member, logged in on the login screen. */
    private String loggedIn(String id) throws Exception {
        logIn(account(id, "Reader" + id));
        return id;
    }

    /** The user's home page, once its friend bar shows what the user is to me. */
    private PersonHomePageActivityNew homePage(String userId) throws Exception {
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, userId)).setup().get();
        final TextView status = (TextView) page.findViewById(R.id.act_person_hp_friend_status_tv);
        // the bar shows its word, or the letter and delete buttons in its place
        assertTrue(idleUntil(() -> status.length() > 0 || status.getVisibility() == View.GONE));
        return page;
    }

    /** + 好友 on the friend's home page, until the server keeps the friendship (and the IM its contact). */
    private void befriend(String friend, String me) throws Exception {
        homePage(friend).findViewById(R.id.act_person_hp_friend_status_tv).performClick();
        assertTrue(idleUntil(() -> {
            synchronized (backend.data) {
                return Community.of(backend).kept(me).friends.contains(friend);
            }
        }));
    }

    @Test
    public void aFriendDeletedOnTheirHomePageIsOfferedAsAFriendAgainThere() throws Exception {
        String friend = account("300011", "星河书友").id;
        String me = loggedIn("300012");
        befriend(friend, me);
        Community c = Community.of(backend);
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

    /** The chat with a friend, opened with the letter on their home page. */
    private ChatActivity chatFromHomePage(String friend) throws Exception {
        PersonHomePageActivityNew page = homePage(friend);
        View letter = page.findViewById(R.id.act_person_hp_friend_private_msg_iv);
        assertTrue(idleUntil(letter::isShown));
        letter.performClick();
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    @Test
    public void anotherMemberLoggedInOnThePhoneSeesNeitherTheFirstsBookFriendsNorTheirLetters() throws Exception {
        String friend = account("300021", "星河书友").id;
        befriend(friend, loggedIn("300022"));
        ChatActivity chat = chatFromHomePage(friend);
        View input = chat.findViewById(R.id.chat_view);
        ((EditText) CommunityScreensTest.find(input, EditText.class, null)).setText("只给你看的话");
        withText(input, "发送").performClick();
        assertTrue(idleUntil(() -> laidOutTexts(chat.getWindow().getDecorView()).contains("只给你看的话")));
        chat.finish();

        String next = loggedIn("300023");
        final BookFriendListActivity pick = AccountMessagesScreensTest.friendsToShareWith();
        assertTrue(idleUntil(() -> laidOutTexts(pick.getWindow().getDecorView()).contains("还没有书友呢,快去添加吧")));
        assertEquals("+ 好友", ((TextView) homePage(friend).findViewById(R.id.act_person_hp_friend_status_tv)).getText().toString());
        befriend(friend, next);
        ChatActivity mine = chatFromHomePage(friend);
        assertFalse(laidOutTexts(mine.getWindow().getDecorView()).contains("只给你看的话"));
    }

    @Test
    public void aPictureSentFromTheGalleryInAChatStillShowsWhenTheChatOpensAgain() throws Exception {
        File picture = new File(ctx.getCacheDir(), "harbor.png");
        Bitmap green = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00AA00);
        FileOutputStream out = new FileOutputStream(picture);
        green.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        Gallery.paths = new String[] {picture.getAbsolutePath()};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String friend = account("300031", "星河书友").id;
        befriend(friend, loggedIn("300032"));
        ChatActivity chat = chatFromHomePage(friend);
        View input = chat.findViewById(R.id.chat_view);
        withText(input, "相册").performClick();
        SelectPhotoView photos = CommunityScreensTest.find(input, SelectPhotoView.class, null);
        CommunityScreensTest.find(photos, ImageView.class, null).performClick();
        withText(photos, "发送").performClick();
        assertTrue(idleUntil(() -> pictures(chat).contains("ff00aa00")));
        chat.finish();

        // the picture, not the placeholder of one that failed to load
        ChatActivity again = chatFromHomePage(friend);
        assertTrue(pictures(again), idleUntil(() -> pictures(again).contains("ff00aa00")));
    }

    /** The colours of the pictures that the chat's messages show (each one's corner), laid out on a phone's screen. */
    private static String pictures(ChatActivity chat) {
        laidOutTexts(chat.getWindow().getDecorView());
        return colours(CommunityScreensTest.find(chat.findViewById(R.id.chat_view), MessageList.class, null));
    }

    private static String colours(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            out.append(Integer.toHexString(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(5, 5))).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(colours(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** The phone's gallery: the pictures that the media store lists, newest first, with their names (and their order as id and date). */
    public static class Gallery extends ContentProvider {
        static String[] paths = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media.DATA};
            MatrixCursor rows = new MatrixCursor(columns);
            for (int i = 0; i < paths.length; i++) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    row[c] = columns[c].equals(MediaStore.Images.Media.DATA) ? paths[i]
                            : columns[c].equals(MediaStore.Images.Media.DISPLAY_NAME) ? new File(paths[i]).getName() : (Object) (i + 1);
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
