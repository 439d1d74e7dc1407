/*
 * Drives the discussion detail page, the book-friend recommendation list, the upload screen and
 * the personal home page in Robolectric against the backend that ScreenServer exposes. Each test
 * checks what the screens show and also what the backend's Community records afterwards. Each test
 * logs in through member() with its own phone number, and the @Before step first sets the kept
 * user to null. The uploaded() helper imports a small text file and pushes it through the upload
 * screen's waiting and uploaded lists, and two tests build on it before they look at a home page.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.api.BookClubService;
import app.api.UserService;

import com.pelverix.R;
import com.pelverix.im.ChatActivity;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.model.ReadProgress;
import com.pelverix.util.AppPreferences;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Community;

/** A reply on a comment's page, the readers of a word, and the user's own uploads, each from its screen. */
@RunWith(RobolectricTestRunner.class)
public class UploadFriendScreensTest extends ScreenServer {

    /**
     * Gives each test a fresh directory for its harbor.txt, and JUnit deletes it after the test,
     * so several tests can create a file of the same name.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Application context, used only to build the intents that open each screen.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() throws Exception {
        // Starts every test with no kept user, so each one logs in only through member().
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void aReplyShowsUnderItsCommentOnTheDetailPage() throws Exception {
        member("13800000011");
        // The first member posts on book 1001 through the service. The string it returns opens the
        // detail page for the second member.
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        member("13800000012");
        DiscussDetailActivity page = Robolectric.buildActivity(DiscussDetailActivity.class,
                DiscussDetailActivity.buildSpecialIntent(ctx, comment, "书籍评论", "test")).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.act_bcsd_list);
        // The page loads asynchronously, so the comment text is polled for through idleUntil
        // rather than read at once.
        assertTrue(idleUntil(() -> shownTexts(list).contains("航标那一章写得真好")));
        page.findViewById(R.id.act_bcsd_bottom_layout_comment).performClick();
        EditText reply = (EditText) page.findViewById(R.id.act_bcsd_bottom_layout_replay_edit);
        // The comment button focuses the reply box; Robolectric's activity reports focus only when told.
        shadowOf(page).setCurrentFocus(reply);
        reply.setText("我也喜欢那一章");
        page.findViewById(R.id.act_bcsd_bottom_layout_send_reply).performClick();
        // The reply must appear among the list's rows, and no 加载失败 text may show anywhere in the
        // window. The backend must hold exactly one reply under its first post.
        assertTrue(idleUntil(() -> rows(list).contains("我也喜欢那一章")));
        assertTrue(!shownTexts(page.getWindow().getDecorView()).contains("加载失败"));
        assertEquals(1, Community.of(backend).posts.get(0).replies.size());

        // A reply to that reply names whom it answers.
        String nick = AppPreferences.getUserInfo().getNickName();
        // The first row after the headers is the reply just posted by the current member, so the
        // hint names that member's own nickname.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals("回复：" + nick, reply.getHint().toString());
        reply.setText("同感");
        page.findViewById(R.id.act_bcsd_bottom_layout_send_reply).performClick();
        // The answer to a reply is shown prefixed with @ and the answered nickname.
        assertTrue(idleUntil(() -> rows(list).contains("@" + nick + " 同感")));
    }

    @Test
    public void bookFriendsOfAWordListTheReadersOfItsBooks() throws Exception {
        member("13800000013");
        // The first member records reading progress on book 1001 in the cloud. Their nickname is
        // captured before the login switches to another member.
        assertTrue(new UserService().syncCloudBooks(Arrays.asList(new ReadProgress("1001", 2, 0.5f, 0.6f, "2026-12-14 20:00:00"))));
        String nick = AppPreferences.getUserInfo().getNickName();
        member("13800000014");
        BookFriendRecommendListActivity friends = Robolectric.buildActivity(BookFriendRecommendListActivity.class,
                BookFriendRecommendListActivity.newIntent(ctx, "星河")).setup().get();
        // The list is the PtrFrameLayout's content view, reached through the frame rather than by
        // its own id.
        final WrapRecyclerView list = (WrapRecyclerView) ((PtrFrameLayout) friends.findViewById(R.id.act_book_friend_list_ptr)).getContentView();
        assertTrue(idleUntil(() -> {
            // A RecyclerView binds rows only during layout, so the list is given explicit bounds
            // on every poll until the book title appears.
            list.layout(0, 0, 1080, 3000);
            return shownTexts(list).contains("星河旅人");
        }));
        // The message argument prints the list's texts if the check fails. The row must show a
        // count of one book and the first member's nickname.
        assertTrue(shownTexts(list), shownTexts(list).contains("共1本") && shownTexts(list).contains(nick));
    }

    @Test
    public void anImportedBookUploadedFromTheUploadScreenShowsAmongTheUploaded() throws Exception {
        member("13800000015");
        File file = uploaded();
        String uploader = AppPreferences.getUserInfo().getUserID();
        // The backend's first upload for the uploader must carry the local file's byte length as
        // its size.
        assertEquals(file.length(), Community.of(backend).kept(uploader).uploads.get(0).get("size").getAsLong());

        // another reader sees it in the uploader's private library, under its title
        member("13800000016");
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, uploader)).setup().get();
        final View face = page.getWindow().getDecorView();
        // The laid-out texts serve as the failure message, so a mismatch shows what the home page
        // actually rendered.
        assertTrue(laidOutTexts(face), idleUntil(() -> before(face, "Ta的私人书库|", "harbor.txt|")));
    }

    /** A book opened once reads from its own copy, so it still waits for upload once the imported file is gone. */
    @Test
    public void aReadImportedBookStillWaitsForUploadAfterItsFileIsRemoved() throws Exception {
        member("13800000019");
        File file = tmp.newFile("harbor.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("第一章 港口\n船在黎明前靠岸。\n".getBytes("UTF-8"));
        out.close();
        openImported(file);
        // Asserting the delete makes sure the waiting-list check below cannot pass on a file that
        // is still present.
        assertTrue(file.delete());
        // Opened with 0 and then switched to pager page 1, where the waiting list lives, as
        // uploaded() also does.
        UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, UserUploadActivity.newIntent(ctx, 0)).setup().get();
        ((ViewPager) upload.findViewById(R.id.act_user_upload_viewPager)).setCurrentItem(1);
        final ListView waiting = (ListView) upload.findViewById(R.id.act_user_wait_upload_list_view);
        assertTrue(idleUntil(() -> rows(waiting).contains("harbor")));
    }

    @Test
    public void anUploadedBookSentToABookFriendOpensTheChatWithThem() throws Exception {
        // member returns the id of the user it logs in. That id is used to rename the user in
        // backend data, so the picker and the dialog can be matched by nickname.
        String friend = member("13800000017");
        backend.data.users.get(friend).nickName = "星河书友";
        member("13800000018");
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, friend)).setup().get();
        final View add = page.findViewById(R.id.act_person_hp_friend_status_tv);
        // The friend-status view shows only after the profile loads. It must be visible before the
        // click.
        assertTrue(idleUntil(add::isShown));
        add.performClick();
        // The second member then uploads a book, so their own home page has one to share.
        uploaded();
        // 私信给书友 on the book in my home page's private library
        final PersonHomePageActivityNew mine = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, AppPreferences.getUserInfo().getUserID())).setup().get();
        // In laid-out order the file name must be followed directly by its 私信给书友 action.
        assertTrue(idleUntil(() -> laidOutTexts(mine.getWindow().getDecorView()).contains("harbor.txt|私信给书友|")));
        withText(mine.getWindow().getDecorView(), "私信给书友").performClick();

        // The picker is built from the intent the home page asked to start, since Robolectric only
        // records started activities.
        BookFriendListActivity pick = Robolectric.buildActivity(BookFriendListActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        final ListView friends = (ListView) pick.findViewById(R.id.frag_book_friends_list);
        assertTrue(idleUntil(() -> rows(friends).contains("星河书友")));
        // Clicking the first friend row opens a confirm dialog. Its whole visible text, joined
        // with |, must match exactly.
        friends.performItemClick(null, friends.getHeaderViewsCount(), 0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("确认分享给星河书友?|取消|确定|", shownTexts(dialog));
        withText(dialog, "确定").performClick();
        // Confirming finishes the picker, and the activity it starts next must be the chat.
        assertTrue(idleUntil(pick::isFinishing));
        assertEquals(ChatActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
    }

    /** A book imported and uploaded from the upload screen, once its uploaded list shows it. */
    private File uploaded() throws Exception {
        File file = tmp.newFile("harbor.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("第一章 港口\n船在黎明前靠岸。\n".getBytes("UTF-8"));
        out.close();
        // The two-line UTF-8 text above is handed to the app by importBook before the upload
        // screen opens.
        importBook(file);
        UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, UserUploadActivity.newIntent(ctx, 0)).setup().get();
        ((ViewPager) upload.findViewById(R.id.act_user_upload_viewPager)).setCurrentItem(1);
        final ListView waiting = (ListView) upload.findViewById(R.id.act_user_wait_upload_list_view);
        assertTrue(idleUntil(() -> rows(waiting).contains("harbor")));
        // The select-all toggle must read 全选 before it is pressed, so the single click selects
        // every waiting book instead of clearing them.
        TextView all = (TextView) upload.findViewById(R.id.act_upload_all_select);
        assertEquals("全选", all.getText().toString());
        all.performClick();
        // The describe-up layout starts the upload of the selected books.
        upload.findViewById(R.id.act_user_wait_upload_describe_up_layout).performClick();
        final ListView uploaded = (ListView) upload.findViewById(R.id.act_user_upload_list_new_view);
        // Returns only once the uploaded list shows the title, so callers can query the backend
        // right away.
        assertTrue(idleUntil(() -> rows(uploaded).contains("harbor")));
        return file;
    }
}
