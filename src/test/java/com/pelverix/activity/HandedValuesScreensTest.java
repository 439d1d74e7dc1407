package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelverix.R;
import com.pelverix.model.JumpTarget;
import com.pelverix.util.LandOpener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(HistoryJobsScreensTest.runUntil(pull::isRefreshing));
        assertTrue(HistoryJobsScreensTest.runUntil(() -> !pull.isRefreshing()));
    }
}
