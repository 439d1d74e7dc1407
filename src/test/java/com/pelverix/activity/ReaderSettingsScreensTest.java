package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pelverix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The reader's settings screens as a user reaches them: 更多设置 from the reader's style panel,
 * and the choice screens that its rows open. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsScreensTest extends ScreenServer {

    /** As a device hands an intent on: a copy of it. */
    static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** 1001 in the reader, its menu's 设置 tapped: the style panel shows. */
    static BookReadingActivityNew stylePanel() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        return reader;
    }

    /**
     * The style panel's 更多设置, a row's choice screen opened and one choice picked there, its
     * answer handed back: the settings screen, still open.
     */
    static ActivityController<BookReadSetting> pickedInMoreSettings(BookReadingActivityNew reader, String row, String choice) {
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        ActivityController<BookReadSetting> settings = Robolectric.buildActivity(BookReadSetting.class,
                copy(shadowOf(reader).getNextStartedActivity())).setup();
        click((ListView) settings.get().findViewById(R.id.act_reader_setting_list), row);
        Intent started = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        BookReadSettingForChoiceActivity choices = Robolectric.buildActivity(BookReadSettingForChoiceActivity.class,
                copy(started)).setup().get();
        click((ListView) choices.findViewById(R.id.act_reader_setting_list), choice);
        shadowOf(settings.get()).receiveResult(started, shadowOf(choices).getResultCode(), shadowOf(choices).getResultIntent());
        return settings;
    }

    /** The list's first row that shows this text, by its position in the adapter. */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shownTexts(list.getAdapter().getView(i, null, list)).startsWith(text + "|")) {
                return i;
            }
        }
        return -1;
    }

    static void click(ListView list, String text) {
        int r = row(list, text);
        list.performItemClick(list.getAdapter().getView(r, null, list), r + list.getHeaderViewsCount(), r);
    }

    /** The titles of the choice rows that show their check mark. */
    private static String checked(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            ImageView check = (ImageView) v.findViewById(R.id.item_read_setting_right_check);
            if (check != null && check.getVisibility() == View.VISIBLE && check.getDrawable() != null) {
                out.append(shownTexts(v));
            }
        }
        return out.toString();
    }

    @Test
    public void aLineSpacingPickedOnItsScreenIsCheckedThereAndReachesTheReader() throws Exception {
        // 设置, then 更多设置.
        BookReadingActivityNew reader = stylePanel();
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        ActivityController<BookReadSetting> settings = Robolectric.buildActivity(BookReadSetting.class,
                copy(shadowOf(reader).getNextStartedActivity())).setup();
        ListView rows = (ListView) settings.get().findViewById(R.id.act_reader_setting_list);

        // 行间距 opens its choices with 默认 checked; +3 takes the check, and back hands it on.
        click(rows, "行间距");
        Intent started = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        BookReadSettingForChoiceActivity choices = Robolectric.buildActivity(BookReadSettingForChoiceActivity.class, copy(started)).setup().get();
        ListView list = (ListView) choices.findViewById(R.id.act_reader_setting_list);
        assertEquals("默认|", checked(list));
        click(list, "+3");
        assertEquals("+3|", checked(list));
        choices.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(settings.get()).receiveResult(started, shadowOf(choices).getResultCode(), shadowOf(choices).getResultIntent());
        assertEquals("行间距|+3|", shownTexts(rows.getAdapter().getView(row(rows, "行间距"), null, rows)));

        settings.pause().stop().destroy();
        MainScreensTest.idle(500);
        assertEquals(10.9f, BookReadingActivityNew.getReaderConfig().getLineSpaceRate(), 0.01f);
    }

    @Test
    public void theBrightnessSliderDimsThePage() throws Exception {
        // The app may change system settings.
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        BookReadingActivityNew reader = stylePanel();
        MainScreensTest.idle(500);

        // A finger drags the slider from its end to its middle: the page is dimmed by a quarter.
        drag(reader, (SeekBar) reader.findViewById(R.id.layout_reader_style_seekbar_day), 0.99f, 0.5f);
        MainScreensTest.idle(500);
        View shade = reader.findViewById(R.id.act_book_reading_top_panel);
        View page = reader.findViewById(R.id.act_book_reading_layout);
        assertEquals(0.25f, shade.getAlpha(), 0.01f);
        assertEquals(page.getHeight(), shade.getHeight());
        assertEquals(page.getWidth(), shade.getWidth());
        assertEquals(Color.BLACK, ((ColorDrawable) shade.getBackground()).getColor());
    }

    /** 设置 opened and closed leaves the menu's 目录 and 更多; at night the panel shows its night brightness bar. */
    @Test
    public void theStylePanelKeepsTheMenuButtonsAndShowsTheBarOfItsMode() throws Exception {
        BookReadingActivityNew reader = stylePanel();
        reader.findViewById(R.id.layout_reader_style_root).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_bottom_menu_dir).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).getVisibility());

        // 夜间, then 设置: the night bar shows in the day bar's place; closed, the menu keeps 目录.
        reader.findViewById(R.id.layout_reader_bottom_menu_night).performClick();
        MainScreensTest.idle(1000);
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_style_seekbar_day).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_style_seekbar_night).getVisibility());
        reader.findViewById(R.id.layout_reader_style_root).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_bottom_menu_dir).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).getVisibility());
        reader.findViewById(R.id.layout_reader_bottom_menu_night).performClick();
        MainScreensTest.idle(1000);
    }
}
