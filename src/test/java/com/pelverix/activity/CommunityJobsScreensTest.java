/*
 * Drives two community screens under Robolectric as a finger would, on data written first through
 * BookClubService. touch() finds the middle of a view in window coordinates and sends a down and
 * an up through the root view. It idles the main looper before and after, so layout has run and
 * the posted click has been handled. Each test opens its screen from the activity's intent factory
 * and waits with idleUntil for the loaded text. It then taps and checks the activity started next,
 * a toast or a shown count.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.api.BookClubService;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Community jobs run with a finger's taps on what a screen shows, on the server's data. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Nobody logged in; the authenticator that the manifest declares, registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** A finger's tap on the middle of what v shows, given to its window as a screen gives it, once the screen is drawn. */
    private static void touch(View v) {
        // Idling first lets pending layout run, so the location and size read below belong to the
        // drawn view rather than to an unmeasured one of size zero.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The tap goes to the centre: a view at (100, 300) in its window, 200 wide and 80 high, is
        // touched at (200, 340).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go to the root view rather than to v, so the window's own hit testing picks
        // the receiver, as on a device; a view lying over v would take the tap.
        View window = v.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up shares the down's start time t and comes 50 ms later, well inside the platform's
        // long-press timeout, so it reads as a plain tap.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A view runs its click from a message posted on the up, so this second idle makes the
        // started activity or the toast visible when touch returns.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aSeekPostOpensFromATouchOnItsTextInTheListBelowItsTabs() throws Exception {
        // The post is published under one member, and the seek list is then opened under another.
        member("13800000101");
        assertTrue(new BookClubService().publishPost("求一本关于星空的书"));
        member("13800000102");
        BookClubSpecialActivity seek = Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createSeekIntent(ctx, "书荒互助区")).setup().windowFocusChanged(true).get();
        final View screen = seek.getWindow().getDecorView();
        // Waiting for laid-out text, not just set text, makes sure the heights read below are
        // those of a measured screen.
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("求一本关于星空的书")));
        // the tabs take the height of their words, and the list the rest
        View tabs = seek.findViewById(R.id.act_act_book_club_special_indicator);
        // The failure message gives both heights, for example "96 of 1920"; the tabs must take
        // under a quarter of the screen.
        assertTrue(tabs.getHeight() + " of " + screen.getHeight(), tabs.getHeight() < screen.getHeight() / 4);
        // The list shows a post's text wrapped in curly quotes with a space on each side, so the
        // tap looks for that exact string.
        touch(withText(screen, "“ 求一本关于星空的书 ”"));
        Intent opened = shadowOf(seek).getNextStartedActivity();
        assertEquals(DiscussDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail page is built from the very intent the tap started, so it loads the post that
        // the tap chose.
        final DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class, opened).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("求一本关于星空的书")));
    }

    @Test
    public void aTouchOnALikesHeartCountsItBesideTheOtherLikersAvatar() throws Exception {
        // A comment id comes back from postComment and is liked by a second member; a third member
        // then opens it, so the count should go from 1 liker to 2.
        member("13800000103");
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 5);
        String other = member("13800000104");
        assertTrue(new BookClubService().praiseComment(other, comment));
        member("13800000105");
        final DiscussDetailActivity page = Robolectric.buildActivity(DiscussDetailActivity.class,
                DiscussDetailActivity.buildSpecialIntent(ctx, comment, "书籍评论", "test")).setup().windowFocusChanged(true).get();
        final View face = page.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("等1人觉得赞")));
        touch(page.findViewById(R.id.act_bcsd_bottom_layout_like_icon));
        // The "+1" toast shows that the like was accepted before the count is read again.
        assertTrue(idleUntil(() -> "+1".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(shownTexts(face), shownTexts(face).contains("等2人觉得赞"));
        // the likers' avatars sit in one row
        ViewGroup avatars = (ViewGroup) page.findViewById(R.id.act_bcsl_praise_ll);
        // Idling lays out the avatar added by the like; two children with equal tops sit side by
        // side in one row.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, avatars.getChildCount());
        assertEquals(avatars.getChildAt(0).getTop(), avatars.getChildAt(1).getTop());
    }
}
