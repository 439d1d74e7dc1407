package com.pelverix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProbeSetTest extends ScreenServer {
    @Test
    public void settings() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.act_setting_list);
        System.out.println("PROBE rows: " + rows(rows) + " footer? " + rows.getFooterViewsCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            String t = shownTexts(rows.getAdapter().getView(i, null, rows));
            if (t.contains("清理") || t.contains("隐私")) {
                rows.performItemClick(null, i, i);
                idleUntil(() -> false);
                System.out.println("PROBE " + t + " toast=" + ShadowToast.getTextOfLatestToast() + " next=" + shadowOf(settings).getNextStartedActivity());
            }
        }
        Intent n;
        System.out.println("PROBE cfg privacy=" + AppPreferences.getUmengConfig().getPrivacyPolicyUrl());
    }
}
