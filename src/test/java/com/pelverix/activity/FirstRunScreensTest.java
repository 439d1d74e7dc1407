/*
 * Walks the first-run path from GuideActivity's agree button to PreferenceChoiceActivityNew.
 * There, the man and woman images and labels must all be shown with a real size. The tap on the
 * woman's image must finish the screen, start MainActivity and store tag 2, both in AppPreferences
 * and in the backend's prefs.
 */
package com.pelverix.activity;

import static com.pelverix.activity.MainScreensTest.next;
import static com.pelverix.activity.MainScreensTest.start;
import static com.pelverix.activity.MainScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-run choice, as a new user meets it after 同意并进入 on the first screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        // Reuses MainScreensTest's reset of a fresh install rather than repeating its steps here.
        new MainScreensTest().newInstall();
    }

    @Test
    public void theFirstRunChoiceShowsManAndWomanAndATapSavesIt() throws Exception {
        final GuideActivity guide = start(GuideActivity.class, new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        guide.findViewById(R.id.act_guide_permission_tips_agree_and_coming).performClick();
        // next(guide) reads the intent the guide started, so the wait must first see that intent
        // queued.
        assertTrue(waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null));
        final PreferenceChoiceActivityNew choice = start(PreferenceChoiceActivityNew.class, next(guide));
        String shown = shownTexts(choice.findViewById(android.R.id.content));
        // The message is the whole shown text, so a failure reports what the screen did show.
        assertTrue(shown, shown.contains("男|") && shown.contains("女|"));
        for (int id : new int[]{R.id.act_pcn_man_iv, R.id.male, R.id.act_pcn_woman_iv, R.id.female}) {
            View v = choice.findViewById(id);
            // A zero width or height would mean a view exists but was collapsed by layout, which
            // isShown alone does not catch.
            assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        }

        choice.findViewById(R.id.act_pcn_woman_iv).performClick();
        assertTrue(waitFor(() -> choice.isFinishing()));
        assertEquals(MainActivity.class.getName(), next(choice).getComponent().getClassName());
        assertEquals(2, AppPreferences.getHobbyLastSendTagId());
        assertTrue(AppPreferences.isHobbySelected());
        // Only the stored value is checked, since the key the backend keeps the preference under
        // is not fixed by this test.
        assertTrue(backend.data.prefs.containsValue("2"));
    }
}
