package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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

import server.Community;
import server.User;

/** Book friends' pages, reached as a user reaches them, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsPassScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void aReadersShelfFromTheirHomePageListsTheirBooksLatestFirstAndOpensOne() throws Exception {
        ChatEssayPassScreensTest members = new ChatEssayPassScreensTest();
        members.backend = backend;
        User reader = members.account("300551", "星河书友");
        String[] read = {"1001", "1002", "1003", "1007"};
        for (int i = 0; i < read.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("bookid", read[i]);
            p.addProperty("totalPercent", 25.0);
            p.addProperty("lastReadDate", "2026-01-02 10:1" + i + ":00");
            Community.of(backend).kept(reader.id).progress.put(read[i], p);
        }
        logIn(members.account("300553", "Reader"));
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, reader.id)).setup().get();
        final View lookAll = page.findViewById(R.id.head_ph_bk_look_all_layout);
        assertTrue(idleUntil(() -> laidOutTexts(page.getWindow().getDecorView()).contains("|最近阅读|海边的书店|青山剑客|星辰之下|查看全部|")));
        while (shadowOf(page).getNextStartedActivity() != null) {
            // what the login started
        }
        lookAll.performClick();

        // TA的书架: the four books, the latest read first, counted under them
        OtherUserBookShelfActivity shelf = Robolectric.buildActivity(OtherUserBookShelfActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        final View screen = shelf.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).equals("TA的书架|共4本书|")));
        RecyclerView list = (RecyclerView) shelf.findViewById(R.id.act_other_user_bf_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            titles.append(((ShelfTextView) list.getChildAt(i).findViewById(R.id.item_other_user_bf_title_and_author)).getText()).append('|');
        }
        assertEquals("海边的书店|青山剑客|星辰之下|星河旅人|", titles.toString());
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1003", opened.getStringExtra("bookId"));
    }
}
