/*
 * Drives two screens as a logged-in member would. On the reading-experience screen, the 分享 button
 * must raise an alert dialog titled 分享到. On the main activity's user-centre tab, the year-card
 * banner must show with a drawable and carry the word 充值 on top of it. A real touch at that word's
 * centre must then start R1Activity. Each test waits for the screen's texts or views before
 * touching anything, so replies from the backend land first.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.pelverix.R;
import com.pelverix.fragment.UserCenterFragment;

import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reading experience's share and the user centre's year-card banner, each from its screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceShareScreensTest extends ScreenServer {

    /** No one is logged in (the preferences outlive a test); the authenticator is registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void sharingMyReadingExperienceOpensTheSharePanel() throws Exception {
        loggedInMember(0);
        UserExperienceActivityNew experience = Robolectric.buildActivity(UserExperienceActivityNew.class,
                UserExperienceActivityNew.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View face = experience.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("已陪伴您度过")));
        // The dialog shown before the tap is kept so that the wait below ends only on a new
        // dialog, not on one the screen raised by itself.
        final Object before = ShadowAlertDialog.getLatestAlertDialog();
        withText(face, "分享").performClick();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(panel.isShowing());
        assertEquals("分享到", shadowOf(panel).getTitle().toString());
    }

    @Test
    public void theUserCentresYearCardBannerShowsAndOpensTheRecharge() throws Exception {
        // Set before MainActivity starts, as the first-run choice leaves it after a tap;
        // FirstRunScreensTest checks that the choice sets this flag.
        AppPreferences.setHobbySelected2(true, "test");
        loggedInMember(0);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(UserCenterFragment.class.getSimpleName());
        final ImageView banner = (ImageView) main.findViewById(R.id.fg_usre_center_head_view_rc2_coming);
        // The banner's visibility depends on data that arrives after start, so its drawable is
        // checked only once the wait shows it.
        assertTrue(idleUntil(banner::isShown));
        assertTrue(banner.getDrawable() != null);
        // The word 充值 shows over the banner, and a finger's tap on it reaches the banner.
        ViewGroup frame = (ViewGroup) banner.getParent();
        View word = withText(frame, "充值");
        // A larger child index means the word is drawn after the banner in the same frame, so it
        // sits on top of it.
        assertTrue(word != null && word.isShown() && frame.indexOfChild(word) > frame.indexOfChild(banner));
        Rect bannerAt = new Rect(), wordAt = new Rect();
        assertTrue(banner.getGlobalVisibleRect(bannerAt) && word.getGlobalVisibleRect(wordAt));
        // The message puts both rectangles in the failure report; containment in window
        // coordinates shows the word lies wholly inside the banner's visible area.
        assertTrue(wordAt + " over " + bannerAt, !wordAt.isEmpty() && bannerAt.contains(wordAt));
        View window = main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The touch goes to the decor view at the word's centre rather than as performClick on the
        // banner, so it travels through whatever view is at that point, as a finger's would.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wordAt.centerX(), wordAt.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wordAt.centerX(), wordAt.centerY(), 0));
        // Runs the click handling posted on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R1Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
