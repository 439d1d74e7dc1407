/*
 * Drives three user paths through Robolectric and checks what the screens show: answering the
 * eye-mode permission prompt on the reader's settings list, opening help from the user center, and
 * keeping the reader's style over a restart. Each next screen is built from the Intent the
 * previous one recorded, read with shadowOf(...).getNextStartedActivity(). Posted work is let run
 * with MainScreensTest.idle or idleUntil before any check. The restart test changes font, theme
 * and night mode, destroys the reader, calls newInstall on a new MainScreensTest and opens book
 * 1001 again, so its checks rely on what the first half stored.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.WindowOverlayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start's and the settings' jobs, run from the app's screens on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsScreensTest extends ScreenServer {

    /** The switch of the 更多设置 row that shows the text. */
    private static CompoundButton switchOf(ListView rows, String text) {
        // The list is laid out before rowWith looks up the row, and the switch is then found
        // inside that row by its id; a row without that id gives null, which the cast lets
        // through.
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
        // BookReadSetting is built from a copy of the Intent the 更多设置 click recorded, and setup
        // runs it up to resume so its rows are filled.
        ActivityController<BookReadSetting> settings = Robolectric.buildActivity(BookReadSetting.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup();
        ListView rows = (ListView) settings.get().findViewById(R.id.act_reader_setting_list);
        switchOf(rows, "护眼模式").performClick();
        // The prompt is the dialog ShadowDialog recorded last; its texts serve as the failure
        // message.
        View asked = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shownTexts(asked), shownTexts(asked).contains("护眼功能必须要获取“允许在其它应用的上层显示”的权限才能正常使用"));
        withText(asked, "取消").performClick();
        // Half a second of idling lets the work posted by 取消 run before the overlay and the switch
        // are read.
        MainScreensTest.idle(500);
        assertFalse(WindowOverlayUtil.isShown());
        // switchOf lays the list out again, so the switch and its row are read as they stand after
        // 取消; the row must read 护眼模式 then 关.
        assertFalse(switchOf(rows, "护眼模式").isChecked());
        assertEquals("护眼模式|关|", shownTexts(rowWith(rows, "护眼模式")));
    }

    /** 我的 → 帮助与反馈 opens the help and feedback page. */
    @Test
    public void helpAndFeedbackFromMyPageOpensItsPage() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final ListView rows = (ListView) main.findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> rows(rows).contains("帮助与反馈")));
        // Each row view is built anew with getView(i, null, rows) and matched on its whole text,
        // so only a row reading exactly 帮助与反馈| is clicked, by its position.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (shownTexts(rows.getAdapter().getView(i, null, rows)).equals("帮助与反馈|")) {
                rows.performItemClick(null, i, i);
            }
        }
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        assertTrue(shownTexts(page.getWindow().getDecorView()).contains("帮助与反馈"));
        assertTrue(help.getStringExtra("url"), help.getStringExtra("url").contains("/qa"));
    }

    /** A bigger font, a background and night mode set in the reader are the reader's again once the app starts anew. */
    @Test
    public void theReadersStyleAndNightModeStayAfterTheAppStartsAgain() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        ActivityController<BookReadingActivityNew> open = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup();
        BookReadingActivityNew reader = open.get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        // The expected size is read before the plus click, which must add 4: a size of 18 is
        // expected to come back as 22.
        int font = fontSize(reader) + 4;
        reader.findViewById(R.id.layout_reader_style_font_size_plus).performClick();
        ((GridView) reader.findViewById(R.id.layout_reader_style_font_theme_lv)).performItemClick(null, 3, 3);
        // Grid position 3 was clicked, so the expected theme id is the fourth entry of
        // ThemeManager's list.
        String theme = ThemeManager.getThemeList().get(3).getId();
        // Clicking the panel's root closes it, so the menu key can open the bottom menu again for
        // the night switch.
        reader.findViewById(R.id.layout_reader_style_root).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_night).performClick();
        MainScreensTest.idle(1000);
        reader.onBackPressed();
        MainScreensTest.idle(500);
        // The reader is backed out of and then paused, stopped and destroyed before the app is
        // started again.
        open.pause().stop().destroy();

        new MainScreensTest().newInstall();
        MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        MainScreensTest.idle(1000);
        BookReadingActivityNew again = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(again, ""));
        assertEquals(font, fontSize(again));
        assertEquals(theme, BookReadingActivityNew.getReaderConfig().getThemeId());
        again.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // With night mode kept on, the night entry must offer 日间 instead.
        assertEquals("日间", text(again, R.id.layout_reader_bottom_menu_night_tv));
    }

    /**
     * Reads the size from the reading view's helper settings, the same place before and after the
     * restart.
     */
    private static int fontSize(BookReadingActivityNew reader) {
        return ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getHelper().getSettings().getFontSize();
    }
}
