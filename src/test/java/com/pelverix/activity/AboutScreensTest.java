package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 我的 → 设置 → 关于我们, the branches the other settings tests leave, run from the app's main screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** 去评分 on a phone with no app store: nothing opens, and the app says there is no store to rate it in. */
    @Test
    public void rateWithNoAppStoreSaysThereIsNoStoreToRateIn() throws Exception {
        SettingActivity settings = settingsFromMyPage();
        StoreDetailScreensTest.tap(settings.findViewById(R.id.act_setting_list), "关于我们");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // a device refuses an intent that no installed app takes
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.act_about_hao_ping).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals("暂无可评分的应用市场", ShadowToast.getTextOfLatestToast());
    }
}
