/*
 * Puts members and their reading data into the backend, logs in as a second member and follows
 * another member's home page to two lists. The first is the shelf of recently read books, which
 * pages 15 at a time; a swipe loads the rest. The second is the private library, where adding the
 * owner as a friend lets its books open. Each step waits for the laid-out texts before tapping. It
 * also drains the activities the login started, so the next started intent is the one under test.
 * ActivityController drives pause and resume so the home page runs its resume after the library
 * closes.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.ShelfTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.Community;
import server.User;

/** Book friends' pages, reached as a user reaches them, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendPagesScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** A finger swipes up the middle of the view, from its bottom part to its top, and lets go. */
    private static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() * 0.8f, 0));
        // Ten moves of 6% of the height each take the finger from 80% to 20%, 20 ms apart, ending
        // with the up at 220 ms; on a 1000 px view the moves run from y=740 down to y=200.
        for (int k = 1; k <= 10; k++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, x, v.getHeight() * (0.8f - k * 0.06f), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, v.getHeight() * 0.2f, 0));
    }

    @Test
    public void aReadersShelfFromTheirHomePageListsTheirBooksLatestFirstPagesOnAndOpensOne() throws Exception {
        BookFriendChatScreensTest members = new BookFriendChatScreensTest();
        members.backend = backend;
        User reader = members.account("300551", "星河书友");
        // 20 books read: 16 of them on 1 January, then the four of the data set, the latest last
        for (int i = 0; i < 20; i++) {
            // The first sixteen get ids b101 to b116; i=16 to 19 pick 1001, 1002, 1003 and 1007 in
            // that order.
            String id = i < 16 ? "b" + (101 + i) : new String[] {"1001", "1002", "1003", "1007"}[i - 16];
            JsonObject p = new JsonObject();
            p.addProperty("bookid", id);
            p.addProperty("totalPercent", 25.0);
            // Minutes of 10+i give every entry its own time, rising with i, so i=19 (10:29:00 on
            // the later day) is the latest read.
            p.addProperty("lastReadDate", (i < 16 ? "2026-01-01 10:" : "2026-01-02 10:") + (10 + i) + ":00");
            Community.of(backend).kept(reader.id).progress.put(id, p);
        }
        logIn(members.account("300553", "Reader"));
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, reader.id)).setup().get();
        final View lookAll = page.findViewById(R.id.head_ph_bk_look_all_layout);
        assertTrue(idleUntil(() -> laidOutTexts(page.getWindow().getDecorView()).contains("|最近阅读|海边的书店|青山剑客|星辰之下|查看全部|")));
        // Without draining, the intent read after the click below could be one the login started
        // instead of the shelf.
        while (shadowOf(page).getNextStartedActivity() != null) {
            // what the login started
        }
        lookAll.performClick();

        // TA的书架: its first page, 15 books, the latest read first
        OtherUserBookShelfActivity shelf = Robolectric.buildActivity(OtherUserBookShelfActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        final View screen = shelf.getWindow().getDecorView();
        final RecyclerView list = (RecyclerView) shelf.findViewById(R.id.act_other_user_bf_list);
        // The adapter holds the 15 books and one more item, so the first page counts 16.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 15 + 1));
        MainScreensTest.idle(500);
        // Before the last page loads only the title is laid out; the count 共20本书 appears only
        // after the swipe.
        assertEquals("TA的书架|", laidOutTexts(screen));
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            titles.append(((ShelfTextView) list.getChildAt(i).findViewById(R.id.item_other_user_bf_title_and_author)).getText()).append('|');
        }
        // The data set's four books, read last, lead in reverse order: 1007, 1003, 1002, 1001.
        assertEquals("海边的书店|青山剑客|星辰之下|星河旅人|", titles.toString());

        // swiped up at its end, the next page's five, counted with the others under them
        swipeUp(list);
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).equals("TA的书架|共20本书|")));
        assertEquals(20 + 1, list.getAdapter().getItemCount());
        // Child 1 is the second latest read, i=18, book 1003, which the details intent must carry.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1003", opened.getStringExtra("bookId"));
    }

    @Test
    public void aFriendAddedInTheirPrivateLibraryOpensItsBooksOnTheHomePageBack() throws Exception {
        BookFriendChatScreensTest members = new BookFriendChatScreensTest();
        members.backend = backend;
        User owner = members.account("300641", "星河书友");
        FriendStatusScreensTest.fourUploads(backend, owner, "u99");
        logIn(members.account("300642", "Reader"));
        ActivityController<PersonHomePageActivityNew> home = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, owner.id)).setup();
        final PersonHomePageActivityNew page = home.get();
        final View face = page.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(face).contains("|+ 好友|星河书友|") && laidOutTexts(face).contains("|港口2|查看全部|")));
        while (shadowOf(page).getNextStartedActivity() != null) {
            // what the login started
        }

        // 查看全部, and + 好友 in the private library
        page.findViewById(R.id.head_ph_bk_store_look_all_layout).performClick();
        // The home page is paused while the library is in front, so the resume below runs after
        // the friendship exists on the backend.
        home.pause();
        ActivityController<PrivateLibraryActivity> library = Robolectric.buildActivity(PrivateLibraryActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        final View add = withText(library.get().getWindow().getDecorView(), "+ 好友");
        add.performClick();
        // The add button hides once the friend request has gone through, which is the signal to
        // close the library.
        assertTrue(idleUntil(() -> !add.isShown()));
        library.pause().stop().destroy();
        home.resume();

        // back on the home page, a friend's: a book of the private library opens (it said 需添加好友以获得用户授权!)
        assertTrue(idleUntil(() -> page.findViewById(R.id.act_person_hp_friend_private_msg_iv).isShown()
                && laidOutTexts(face).contains("|Ta的私人书库|港口4|港口3|港口2|查看全部|")));
        MainScreensTest.idle(500);
        laidOutTexts(face);
        ((View) withText(face, "港口3").getParent()).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        // The latest toast is the failure message, so a refused open shows what the page said;
        // opened is null when no activity started.
        assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), "u993", opened == null ? null : opened.getStringExtra("bookId"));
    }
}
