/*
 * Tests the community home page, reached by dispatching a JumpTarget from the main screen and then
 * building the started activity from its intent. One test pulls the list down and expects
 * refreshing to start and then end. The other points the server URL at an unreachable port so the
 * first load fails. It waits for the error view and for both post lists to stop loading, then
 * restores the backend URL and taps retry.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;

import com.pelverix.R;
import com.pelverix.fragment.CommunityHomePageFragmentAll;
import com.pelverix.model.JumpTarget;
import com.pelverix.util.LandOpener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.api.BookClubService;
import app.api.ConfigManager;
import in.srain.cube.views.ptr.PtrFrameLayout;

/** Values that one part hands on and another reads: the reader reads them under the sender's name. */
@RunWith(RobolectricTestRunner.class)
public class HandedValuesScreensTest extends ScreenServer {

    @Test
    public void theCommunityPulledDownReloadsItsPostsAndClosesItsHeader() throws Exception {
        MainActivity main = store();
        JumpTarget community = new JumpTarget();
        community.setLandType(31);
        LandOpener.dispatchLand(main, community);
        CommunityHomePageActivity home = Robolectric.buildActivity(CommunityHomePageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final PtrFrameLayout pull = (PtrFrameLayout) home.findViewById(R.id.id_community_hp_frame_layout);
        MainScreensTest.idle(2000);
        HistoryJobsScreensTest.pullDown(pull, 600);
        // runUntil moves the clock, which the pull header's animation needs, first until
        // refreshing starts and then until it ends.
        assertTrue(HistoryJobsScreensTest.runUntil(pull::isRefreshing));
        assertTrue(HistoryJobsScreensTest.runUntil(() -> !pull.isRefreshing()));
    }

    @Test
    public void theCommunityRetriedAfterAFailedLoadListsItsPosts() throws Exception {
        loggedInMember(0);
        // Publishes the post while the server is still reachable, so the retried load has it to
        // list.
        assertTrue(new BookClubService().publishPost("求一本星际旅行的小说"));
        MainActivity main = store();
        ConfigManager.setServerUrl("http://localhost:1/");
        JumpTarget community = new JumpTarget();
        community.setLandType(31);
        LandOpener.dispatchLand(main, community);
        CommunityHomePageActivity home = Robolectric.buildActivity(CommunityHomePageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final View error = home.findViewById(R.id.fg_chp_err_layout);
        // The user taps 重试 once the page has failed whole: a post list still loading lets a reload pass.
        assertTrue(idleUntil(() -> error.isShown() && listsDoneLoading(home)));
        ConfigManager.setServerUrl(backend.url());
        // The backend URL is restored before the retry, so the retried load reaches the server.
        error.findViewById(R.id.layout_error_on_retry_view_btn_ok).performClick();
        final View posts = home.findViewById(R.id.id_chp_child_recycle_view);
        assertTrue(idleUntil(() -> laidOutTexts(posts).contains("求一本星际旅行的小说")));
    }

    /**
     * True only when exactly two CommunityHomePageFragmentAll fragments exist and neither has its
     * loading field set. The first loading one returns false at once, and one or three lists also
     * give false.
     */
    private static boolean listsDoneLoading(CommunityHomePageActivity home) throws Exception {
        int lists = 0;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommunityHomePageFragmentAll) {
                if ((Boolean) ReflectionHelpers.getField(f, "loading")) {
                    return false;
                }
                lists++;
            }
        }
        return lists == 2;
    }
}
