/*
 * Runs the phone login, the area-code picker, home pages, friend search, sharing a book into a
 * chat, the message centre, the avatar change and the account entries, each from its screen under
 * Robolectric. Next screens are built from the intent the current one started, so a test's own
 * screens form a chain. Results that arrive later are awaited with idleUntil. Views whose size or
 * children matter are first laid out at 1080×1920 with laidOut or by measuring and laying out a
 * list, because views that have not been through layout report zero size and lists have no
 * children. clickText climbs from a matching TextView to the nearest clickable ancestor.
 * friendsToShareWith walks a book's end page to its friend picker.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.api.BookClubService;

import com.pelverix.R;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.im.ChatActivity;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** Accounts, the profile, friends and messages, each from its screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountMessagesScreensTest extends ScreenServer {

    /** No one is logged in (the preferences outlive a test); the authenticator is registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void aNewUserSeesThePhoneLoginOnTheLoginScreenAndItAsksForTheNumber() throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        View phone = login.findViewById(R.id.act_login_for_mobile);
        // Width and height stay 0 until layout has run, so the size check below needs it.
        laidOut(login);
        assertTrue(phone.isShown() && phone.getWidth() > 0 && phone.getHeight() > 0);
        phone.performClick();
        assertTrue(login.findViewById(R.id.act_login_edit_tel).isShown());
        // Tapping the phone entry must show the number field and a button still labelled "获取验证码".
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.act_login_ob_verify_btn)).getText().toString());
    }

    @Test
    public void theAreaCodeOfThePhoneLoginShowsChinaAndACountryFoundBySearchReplacesIt() throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_for_mobile).performClick();
        TextView area = (TextView) login.findViewById(R.id.act_login_show_c_name_and_code);
        // "中国 +86" is the area code shown before any choice is made.
        assertEquals("中国 +86", area.getText().toString());
        area.performClick();
        // The country list opens as a popup window, which is found through the application's
        // latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // the letter above the list is the top row's
        assertEquals("A", ((TextView) popup.findViewById(R.id.popup_country_code_out_alpha)).getText().toString());
        ((EditText) popup.findViewById(R.id.popup_country_code_input_search_edit)).setText("日本");
        ListView found = (ListView) popup.findViewById(R.id.popup_country_code_input_search_list);
        // Typing "日本" filters the results. Clicking result 0 has to replace the area text with "日本
        // +81".
        found.performItemClick(null, 0, 0);
        assertEquals("日本 +81", area.getText().toString());
    }

    @Test
    public void myOwnHomePagesEditEntryShowsAndOpensTheProfile() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        User u = loggedInMember(0);
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), u.id)).setup().get();
        final View edit = page.findViewById(R.id.act_person_hp_experience_new);
        // The edit entry appears only after the page has loaded the member, hence the wait.
        assertTrue(idleUntil(edit::isShown));
        laidOut(page);
        assertTrue(edit.getWidth() > 0 && edit.getHeight() > 0);
        edit.performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null));
        // Only the target class of the started intent is checked; the profile screen itself is not
        // built.
        assertEquals(UserEditPersonalDataActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void aFriendAddedFromTheSearchShowsTheLetterEntryOnTheirHomePageWhichOpensTheChat() throws Exception {
        // member returns the id that keys backend.data.users, so the nickname can be set there for
        // the search to match.
        String friend = member("13800000005");
        backend.data.users.get(friend).nickName = "星河书友";
        member("13800000006");
        AddBookFriendActivity add = Robolectric.buildActivity(AddBookFriendActivity.class).setup().get();
        EditText key = (EditText) add.findViewById(R.id.act_add_book_friend_edit);
        final ListView list = (ListView) add.findViewById(R.id.act_add_book_friend_list);
        typeAndPressTheKeyboardsKey(key, "星河");
        // The wait ends only when the one row reads "星河书友|+好友|", with nothing before or after.
        assertTrue(idleUntil(() -> rows(list).equals("星河书友|+好友|")));
        // A ListView creates its child rows only during layout, so getChildAt(0) below needs this
        // measure and layout.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(clickText(list.getChildAt(0), "+好友"));
        // Once the add succeeds, the row's button changes to "发私信".
        assertTrue(idleUntil(() -> rows(list).equals("星河书友|发私信|")));
        list.performItemClick(list.getChildAt(0), 0, 0);

        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        final View letter = page.findViewById(R.id.act_person_hp_friend_private_msg_iv);
        assertTrue(idleUntil(letter::isShown));
        laidOut(page);
        assertTrue(letter.getWidth() > 0 && letter.getHeight() > 0);
        // The delete entry must be laid out beside the letter entry, with a width above zero.
        assertTrue(page.findViewById(R.id.act_person_hp_friend_status_delete).getWidth() > 0);
        letter.performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHomePageWithFourCommentsShowsThreeAndItsLookAllOpensAllOfThem() throws Exception {
        String writer = member("13800000007");
        // Four comments are posted, one on each book, by the member just made.
        for (String book : new String[] {"1001", "1002", "1003", "1004"}) {
            new BookClubService().postComment(book, null, "评论" + book, 0);
        }
        member("13800000008");
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), writer)).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.person_hp_rv_new);
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("“评论1002”")));
        // The last comment row shown is "评论1002" and the final row is "查看全部", so "评论1001" is not
        // on the page.
        assertTrue(rows(list), rows(list).endsWith("“评论1002”|《星辰之下》|点赞 0|回复 0|查看全部|"));
        // The last adapter position is the "查看全部" row.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        final Activity all = Robolectric.buildActivity(PersonHomePageCommentListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // "评论1001", which is missing from the home page, must appear in the full list.
        assertTrue(shownTexts(all.getWindow().getDecorView()), idleUntil(() -> laidOutTexts(all.findViewById(R.id.act_ph_comment_list)).contains("“评论1001”")));
    }

    @Test
    public void aBookSharedToABookFriendFromItsEndPageReachesTheirChat() throws Exception {
        // a friend other than the first member, whom this class's other tests search for (the IM stand-in's contacts outlive a test)
        member("13800000008");
        String friend = member("13800000009");
        backend.data.users.get(friend).nickName = "星河书友";
        member("13800000010");
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), friend)).setup().get();
        final View add = page.findViewById(R.id.act_person_hp_friend_status_tv);
        assertTrue(idleUntil(add::isShown));
        // Tapping the status entry on the friend's page adds them as a friend, so they show among
        // the people to share with.
        add.performClick();

        BookFriendListActivity pick = friendsToShareWith();
        final ListView friends = (ListView) pick.findViewById(R.id.frag_book_friends_list);
        assertTrue(idleUntil(() -> rows(friends).contains("星河书友")));
        // Position getHeaderViewsCount() is the first friend row below any headers.
        friends.performItemClick(null, friends.getHeaderViewsCount(), 0);
        // Picking a friend asks for confirmation in a dialog, and "确定" sends the book.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        final Intent[] chat = new Intent[1];
        assertTrue(idleUntil(() -> (chat[0] = shadowOf(pick).getNextStartedActivity()) != null));
        ChatActivity letter = Robolectric.buildActivity(ChatActivity.class, chat[0]).setup().get();
        // the book's card under its title: its author (it read UnknownBookAuthor)
        assertTrue(idleUntil(() -> laidOutTexts(letter.getWindow().getDecorView()).contains("《星河旅人》\n林远|")));
    }

    @Test
    public void theMessageCentresBackShowsAndClosesIt() throws Exception {
        loggedInMember(0);
        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        View back = center.findViewById(R.id.act_msg_center_back_iv);
        laidOut(center);
        assertTrue(back.getWidth() > 0 && back.getHeight() > 0);
        back.performClick();
        assertTrue(center.isFinishing());
    }

    @Test
    public void aNewAvatarFromTheAlbumShowsWhenTheProfileOpensAgain() throws Exception {
        // The user is built by hand so the icon path is known. The red picture stored under
        // "/GoodBooks/" plus that path is the avatar the profile first loads.
        PathUtil.mkAllDirs(); // as the launcher does at each start
        User u = new User("200001");
        u.account = u.phone = "13900000001";
        u.password = "secret1";
        u.nickName = "Reader";
        u.icon = "user_icons/old.png";
        backend.data.file("/GoodBooks/" + u.icon, png(0xFFFF0000), "image/png");
        backend.data.users.put(u.id, u);
        logIn(u);
        final UserEditPersonalDataActivity edit = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        // avatarColor reads pixel (5,5), inside the one-colour area, so red means the stored
        // picture is showing.
        assertTrue(idleUntil(() -> avatarColor(edit) == 0xFFFF0000));

        // 相册: the album hands back a picture, the crop writes it where the screen asks
        edit.findViewById(R.id.act_edit_personal_user_icon).performClick();
        // Permissions are granted before "相册" is chosen from the popup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_user_icon_local).performClick();
        // The album request is answered with the file URI of a blue picture written to the cache.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(0xFF0000FF));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // Returning the picture must lead to a crop request with this action.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The cropped output is placed as "outputUri.jpg" in external storage before the crop's
        // result is delivered.
        Files.write(new File(Environment.getExternalStorageDirectory(), "outputUri.jpg").toPath(), png(0xFF0000FF));
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertTrue(clickText(edit.getWindow().getDecorView(), "保存"));
        assertTrue(idleUntil(edit::isFinishing));
        // Saving uploads the new picture, and the backend records the icon under a name made from
        // the member's id.
        assertEquals("user_icons/200001_1.jpg", u.icon);

        final UserEditPersonalDataActivity again = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        // The reopened profile loads its avatar again, so the test waits for any picture and then
        // checks that it is blue.
        assertTrue(idleUntil(() -> avatarColor(again) != 0));
        assertEquals(0xFF0000FF, avatarColor(again));
    }

    @Test
    public void aSearchForFriendsThatFindsNoneSaysSoAndTheNextSearchsUserOpens() throws Exception {
        String friend = member("13800000005");
        backend.data.users.get(friend).nickName = "星河书友";
        member("13800000006");
        AddBookFriendActivity add = Robolectric.buildActivity(AddBookFriendActivity.class).setup().get();
        EditText key = (EditText) add.findViewById(R.id.act_add_book_friend_edit);
        final ListView list = (ListView) add.findViewById(R.id.act_add_book_friend_list);
        key.setText("没有这人");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match gives a single row, "未找到该用户|".
        assertTrue(idleUntil(() -> rows(list).equals("未找到该用户|")));

        key.setText("星河");
        // a search tapped while the last one is still closing is dropped, so it is tapped again until it runs
        assertTrue(idleUntil(() -> {
            if (rows(list).equals("星河书友|+好友|")) {
                return true;
            }
            key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            return false;
        }));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Clicking the found row opens that user's home page.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(PersonHomePageActivityNew.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theMessageCentresRowShowsADotWhileTheServersNoticesAreUnread() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        loggedInMember(0);
        // MainScreensTest.start builds the main screen. The user centre tab is then chosen by its
        // fragment's simple name.
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(UserCenterFragment.class.getSimpleName());
        final ListView list = (ListView) main.findViewById(R.id.fg_user_center_list_view);
        // The test waits until the preferences record an unread message for the user centre, and
        // only then looks for the dot.
        assertTrue(idleUntil(() -> AppPreferences.hasMessageForUserCenter()));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).equals("消息中心|")) {
                View dot = list.getChildAt(i).findViewById(R.id.fg_user_center_tips_read_point);
                assertTrue(dot.isShown());
                // A dot as wide as it is tall has been laid out at its intended square shape.
                assertEquals(dot.getWidth(), dot.getHeight());
                return;
            }
        }
        // If no "消息中心" row is laid out, the failure lists every row.
        throw new AssertionError(rows(list));
    }

    @Test
    public void theUserCentresAccountEntriesShowTheirWordsAndOpenTheirScreens() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        loggedInMember(0);
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(UserCenterFragment.class.getSimpleName());
        // The root view covers the whole window, so clickText searches all of it for each entry.
        View header = main.findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        // the user's avatar and name head the page, in its head panel, above the account entries
        final View top = (View) main.findViewById(R.id.fg_user_center_user_head_layout).getParent();
        // The member's name must be laid out ahead of "我的账户" inside the head panel.
        assertTrue(laidOutTexts(top), idleUntil(() -> before(top, "Reader|", "我的账户|")));
        String[] entries = {"我的账户", "金币", "代金券"};
        // Parallel arrays: tapping entries[i] must start screens[i].
        Class<?>[] screens = {MyAccountActivity.class, R1Activity.class, MyVouchersActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertTrue(entries[i], clickText(header, entries[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void myAccountsVouchersExchangeAndItsRecordsOpenTheirScreens() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        loggedInMember(0);
        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertTrue(clickText(account.getWindow().getDecorView(), "代金券"));
        assertEquals(MyVouchersActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // The exchange entry starts its screen only after a wait, unlike "代金券" just above.
        assertTrue(clickText(account.getWindow().getDecorView(), "兑换券"));
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(account).getNextStartedActivity()) != null));
        assertEquals(UserExchangeCenterActivity.class.getName(), next[0].getComponent().getClassName());
        UserExchangeCenterActivity exchange = Robolectric.buildActivity(UserExchangeCenterActivity.class, next[0]).setup().get();
        assertTrue(clickText(exchange.getWindow().getDecorView(), "兑换记录"));
        assertEquals(WebViewActivity.class.getName(), shadowOf(exchange).getNextStartedActivity().getComponent().getClassName());
        // each balance is named beside its count
        assertTrue(idleUntil(() -> shownTexts(account.getWindow().getDecorView()).contains("金币|0|充值|会员免费时长|0|")));
    }

    @Test
    public void theFourCardsOfMyOwnHomePageOpenTheirLists() throws Exception {
        User u = loggedInMember(0);
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), u.id)).setup().get();
        String[] cards = {"收藏", "笔记", "书单", "阅历"};
        // Card i must open lists[i]. Each tap waits for its own started intent.
        Class<?>[] lists = {NewBookListActivity.class, UserNotesListActivity.class, UserOwnBookListActivity.class, UserExperienceActivityNew.class};
        for (int i = 0; i < cards.length; i++) {
            assertTrue(cards[i], clickText(page.getWindow().getDecorView(), cards[i]));
            final Intent[] next = new Intent[1];
            assertTrue(idleUntil(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null));
            assertEquals(lists[i].getName(), next[0].getComponent().getClassName());
        }
    }

    @Test
    public void myReadingExperienceShowsItsShareButtonBelowTheWeeksGraph() throws Exception {
        loggedInMember(0);
        UserExperienceActivityNew experience = Robolectric.buildActivity(UserExperienceActivityNew.class).setup().get();
        View share = experience.findViewById(R.id.act_exp_new_share_btn);
        laidOut(experience);
        // isShown together with a positive height means the button is on screen and laid out.
        assertTrue(share.isShown() && share.getHeight() > 0);
    }

    /** Lays the screen out on a phone's size. */
    private static void laidOut(Activity a) {
        View root = a.getWindow().getDecorView();
        // EXACTLY fixes the root at 1080 by 1920 px, whatever size its content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** A picture of one colour, with a line of others so that it is no tiny file (the app takes a cached file of 1 KB or less for a broken one). */
    static byte[] png(int color) {
        // The 60×60 picture is filled with the colour. Row 59 is then overwritten pixel by pixel
        // with values that change with x, and 0xFF000000 keeps each one opaque.
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        for (int x = 0; x < 60; x++) {
            b.setPixel(x, 59, 0xFF000000 | (x * 7919 * 31));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The colour that the profile's avatar shows, 0 while it shows none. */
    private static int avatarColor(UserEditPersonalDataActivity edit) {
        Drawable d = ((ImageView) edit.findViewById(R.id.act_edit_personal_user_icon)).getDrawable();
        // Anything that is not a BitmapDrawable, including no drawable at all, counts as 0. Pixel
        // (5,5) lies away from row 59, so it gives the fill colour.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(5, 5) : 0;
    }

    /** Clicks the view that takes taps nearest around the text. */
    private static boolean clickText(View v, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches. The first
        // match found depth-first wins, and its click result is returned.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        // The instanceof test sits in the loop condition, so a view that is not a group simply has
        // no children to search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The book friends to share 星河旅人 with, from its end page's 分享 → 书友. */
    static BookFriendListActivity friendsToShareWith() {
        // The book is built with the id, title and author that the chat card is checked against.
        Book book = new Book();
        book.setBookID("1001");
        book.setBookTitle("星河旅人");
        book.setBookAuthor("林远");
        BookReCommendationActivity end = Robolectric.buildActivity(BookReCommendationActivity.class,
                BookReCommendationActivity.newIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        end.findViewById(R.id.act_bk_rd_share_layout).performClick();
        // The share entry opens an alert dialog whose list holds the share targets. Rows are read
        // one by one until a row's text contains "书友".
        ListView panel = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int at = 0;
        while (!shownTexts(panel.getAdapter().getView(at, null, panel)).contains("书友")) {
            at++;
        }
        panel.performItemClick(null, at, 0);
        BookFriendListActivity pick = Robolectric.buildActivity(BookFriendListActivity.class,
                shadowOf(end).getNextStartedActivity()).setup().get();
        return pick;
    }
}
