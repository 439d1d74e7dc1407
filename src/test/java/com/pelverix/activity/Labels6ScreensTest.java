package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Controls that the screens' code names by their taps but never fills: each shows a word or an
 * image, and a tap on it does what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class Labels6ScreensTest extends ScreenServer {

    @Test
    public void theSignInsAwardPanelShowsItsCloseButtonAndClosesByIt() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        loggedInMember(100);
        SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class).setup().get();
        assertTrue(idleUntil(() -> sign.findViewById(R.id.sign_submit).getTag() != null));
        sign.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("代金券")));
        final ImageView close = (ImageView) sign.getWindow().getDecorView().findViewById(R.id.sign_award_close);
        assertTrue(idleUntil(close::isShown));
        assertNotNull(close.getDrawable());
        close.performClick();
        assertTrue(idleUntil(() -> sign.getWindow().getDecorView().findViewById(R.id.sign_award_close) == null));
    }
}
