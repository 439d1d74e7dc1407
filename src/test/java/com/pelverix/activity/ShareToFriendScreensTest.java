/*
 * Checks that searching the share-to-friend list narrows it to the friend whose nickname matches,
 * and that touching that result asks to share with that friend. Two members are given nicknames in
 * the backend's user data and added as contacts after login. The pick screen must list them, keep
 * only one row once "海边" is typed, and open a confirmation dialog on the touch.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.im.IMHelper;
import com.pelverix.util.AppPreferences;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Messages and book friends: each job from the screen that starts it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareToFriendScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void aFriendFoundBySearchInTheShareListIsTheOneATapSharesTo() throws Exception {
        String first = member("13800000071");
        backend.data.users.get(first).nickName = "星河书友";
        String second = member("13800000072");
        backend.data.users.get(second).nickName = "海边书友";
        loggedInMember(0);
        IMHelper.getInstance().addContact2(first, null, null);
        IMHelper.getInstance().addContact2(second, null, null);

        BookFriendListActivity pick = AccountMessagesScreensTest.friendsToShareWith();
        final ListView friends = (ListView) pick.findViewById(R.id.frag_book_friends_list);
        // Waiting for the second friend's row means the list has loaded before the search word is
        // typed.
        assertTrue(idleUntil(() -> rows(friends).contains("海边书友")));
        ((EditText) pick.findViewById(R.id.header_frag_book_friends_edit)).setText("海边");
        final ListView found = (ListView) pick.findViewById(R.id.frag_book_friends_search_ret);
        // The exact value "海边书友|" means one laid-out row: 星河书友 lacks 海边 and is filtered out.
        assertTrue(idleUntil(() -> laidOutTexts(found).equals("海边书友|")));

        // the found row, touched where it shows, asks to share with that friend
        StoreDetailScreensTest.touch(pick, found.getChildAt(0));
        // Half a second of main-looper time lets the touch's handlers run and the dialog show
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowDialog.getLatestDialog() != null
                && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确认分享给海边书友?"));
    }
}
