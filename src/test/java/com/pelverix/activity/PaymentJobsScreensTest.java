package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recharge, buying and VIP, each from its screen, on the server stand-in (pay stand-ins unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
    }

    /** The VIP screen's coloured head holds the member's name and VIP state. */
    @Test
    public void theVipScreensHeadHoldsTheMember() throws Exception {
        loggedInMember(0);
        final OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class,
                OpenVipActivity.createIntent(RuntimeEnvironment.getApplication(), "test")).setup().get();
        assertTrue(idleUntil(() -> text(vip, R.id.act_open_vip_cur_price).endsWith("元")));
        assertEquals("Reader|你还不是VIP哦|", shownTexts(vip.findViewById(R.id.header_open_vip_layout)));
    }
}
