package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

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
        // a tap on the footer below the empty list opens no voucher
        ListView list = (ListView) vouchers.findViewById(R.id.act_vouchers_list);
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(vouchers).getNextStartedActivity());
    }
}
