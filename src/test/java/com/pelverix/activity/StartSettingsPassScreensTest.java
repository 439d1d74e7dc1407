package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.WindowOverlayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start's and the settings' jobs, another pass, run from the app's screens on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsPassScreensTest extends ScreenServer {

    /** The switch of the 更多设置 row that shows the text. */
    private static CompoundButton switchOf(ListView rows, String text) {
        laidOut(rows);
        return (CompoundButton) rowWith(rows, text).findViewById(R.id.item_read_setting_right_toggle);
    }

    /**
     * 更多设置 → 护眼模式 on a phone that has not let the app draw over other apps: the app asks to go
     * and allow it; 取消 leaves the mode off, and its switch shows it off (it stayed on, though no shade
     * was shown, and the next tap only switched it off).
     */
    @Test
    public void theEyeModeRefusedItsPermissionShowsOff() throws Exception {
        BookReadingActivityNew reader = ReaderSettingsScreensTest.stylePanel();
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        ActivityController<BookReadSetting> settings = Robolectric.buildActivity(BookReadSetting.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup();
        ListView rows = (ListView) settings.get().findViewById(R.id.act_reader_setting_list);
        switchOf(rows, "护眼模式").performClick();
        View asked = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shownTexts(asked), shownTexts(asked).contains("护眼功能必须要获取“允许在其它应用的上层显示”的权限才能正常使用"));
        withText(asked, "取消").performClick();
        MainScreensTest.idle(500);
        assertFalse(WindowOverlayUtil.isShown());
        assertFalse(switchOf(rows, "护眼模式").isChecked());
        assertEquals("护眼模式|关|", shownTexts(rowWith(rows, "护眼模式")));
    }
}
