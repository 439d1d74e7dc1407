package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reading experience's share, from its screen, on the server stand-in. */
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
        final Object before = ShadowAlertDialog.getLatestAlertDialog();
        withText(face, "分享").performClick();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(panel.isShowing());
        assertEquals("分享到", shadowOf(panel).getTitle().toString());
    }
}
