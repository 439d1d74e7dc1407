package com.pelverix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Data;

/** The sign-in page (福利中心) as a member goes through it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignPageScreensTest extends ScreenServer {

    /** A member with coins, logged in on the login screen with the phone and password. */
    @Before
    public void loggedIn() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        loggedInMember(100);
    }

    /** The key a user presses to go back. */
    private static void pressBack(SignDetailActivity sign) {
        sign.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sign.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Back closes the repair panel while it shows, and the page once it is gone (the page kept
     * itself open, taking the repair panel that no window held for one on screen).
     */
    @Test
    public void backClosesTheRepairPanelThenThePage() throws Exception {
        SignDetailActivity sign = signScreen();
        pressBack(sign);
        assertTrue(sign.isFinishing());

        // on a Wednesday, signed, Monday and Tuesday are left to repair
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        at.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        at.set(Calendar.HOUR_OF_DAY, 12);
        Data.clockShift = at.getTimeInMillis() - System.currentTimeMillis();
        final SignDetailActivity again = signScreen();
        again.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(() -> "补签2天".equals(text(again, R.id.sign_submit))));
        again.findViewById(R.id.sign_submit).performClick();
        View panel = again.getWindow().getDecorView().findViewById(R.id.sign_repair_content);
        assertTrue(panel.isShown());
        pressBack(again);
        assertFalse(panel.isShown());
        assertFalse(again.isFinishing());
        pressBack(again);
        assertTrue(again.isFinishing());
    }
}
