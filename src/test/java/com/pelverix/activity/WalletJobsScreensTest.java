package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** The welfare page's tasks and rewards, each from its screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsScreensTest extends ScreenServer {

    private User user;

    /** A member with coins, logged in on the login screen with the phone and password. */
    @Before
    public void loggedIn() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        user = loggedInMember(100);
    }

    @Test
    public void aMemberWithoutVouchersSeesNoneToSpend() throws Exception {
        final MyVouchersActivity vouchers = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
        // the list's load ends with its progress dialog closed
        assertTrue(idleUntil(() -> backend.data.count("/GoodBooks/WebApi/User/FindCouponList") > 0 && !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("可用代金券: 0|福利中心|", laidOutTexts(vouchers.findViewById(R.id.act_vouchers_list)));
    }

    @Test
    public void anInvitationCodeTakenOnTheWelfarePageLeavesAnInviteCardThatOpensTheInvitationPage() throws Exception {
        User inviter = new User("200009");
        backend.data.users.put(inviter.id, inviter);
        final NewcomerWelfareActivity welfare = Robolectric.buildActivity(NewcomerWelfareActivity.class).setup().get();
        ((EditText) welfare.findViewById(R.id.header_new_welfare_code)).setText(inviter.id);
        welfare.findViewById(R.id.header_new_welfare_receive).performClick();
        assertTrue(idleUntil(() -> welfare.findViewById(R.id.fg_user_center_head_view_pupil_layout).isShown()));
        assertEquals(100, user.bean);
        ShadowDialog.getLatestDialog().dismiss();

        // the code's field gives way to the card that invites others in turn
        assertEquals("邀请收徒", text(welfare, R.id.fg_user_center_head_view_pupil_title));
        shadowOf(welfare).clearNextStartedActivities();
        welfare.findViewById(R.id.fg_user_center_head_view_pupil_layout).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(welfare).getNextStartedActivity()) != null));
        assertEquals(BarHasSharedWebActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("邀请收徒", next[0].getStringExtra("title"));
    }
}
