/*
 * Opens 设置 from the 我的 page and runs the jobs behind three of its rows: clearing the history
 * cache, saving a reading preference, and the about screen. tap finds a row by its shown text
 * through the list adapter and clicks it, and each screen the row starts is then built from the
 * settings' next started activity. The cache test uses reading to open a book and wait for its
 * first page, so the book's chapters are written under the online path both before and after the
 * clear.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** 我的 → 设置 and the screens its rows open, run from the app's main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** Taps the settings row that shows the text. */
    private static void tap(SettingActivity settings, String text) {
        // Rows are read from the adapter rather than from the list's children, so rows that are
        // not laid out on screen are still found.
        ListView rows = (ListView) settings.findViewById(R.id.act_setting_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (shownTexts(rows.getAdapter().getView(i, null, rows)).contains(text)) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        // The failure message lists every row, so a renamed row shows its current label.
        throw new AssertionError(text + " not in " + rows(rows));
    }

    private static BookReadingActivityNew reading(String bookId) throws Exception {
        final BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), bookId)).setup().get();
        final SimpleReaderView view = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        // The book counts as open only when the reader has a current page and that page shows the
        // chapter's opening words.
        assertTrue(idleUntil(() -> view.getCurPageInfo() != null && page(reader).contains("废铁场的尽头")));
        return reader;
    }

    /** 清理历史缓存 drops the chapters kept of an online book; the book then reads again from the server. */
    @Test
    public void clearingTheCacheDropsAReadBooksKeptChaptersAndTheBookReadsAgain() throws Exception {
        noBooksKept();
        // The reader is finished as soon as its first page shows, leaving the downloaded chapters
        // on disk.
        reading("1008").finish();
        // The kept chapters of a book sit in a folder named by its id under the online path.
        final File kept = new File(PathUtil.getOnlinePath(), "1008");
        assertTrue(kept.isDirectory());

        SettingActivity settings = settingsFromMyPage();
        tap(settings, "清理历史缓存");
        assertTrue(idleUntil(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(kept.exists());
        reading("1008");
        // Opening the book again recreates the folder, which shows the chapters were fetched anew.
        assertTrue(kept.isDirectory());
    }

    /** 喜好设置 → 我是男生 → 保存设置: the server keeps the choice, and the screen opened again shows it chosen. */
    @Test
    public void aPreferenceSavedFromTheSettingsIsKeptAndShownChosenWhenOpenedAgain() throws Exception {
        User u = loggedInMember(0);
        SettingActivity settings = settingsFromMyPage();
        tap(settings, "喜好设置");
        final PreferenceChoiceActivity choice = Robolectric.buildActivity(PreferenceChoiceActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View list = choice.findViewById(R.id.act_pf_choice_list_view);
        // Called for its layout step, so the list's rows exist before withText searches them.
        laidOutTexts(list);
        View male = withText(list, "我是男生");
        // The text view itself has no click listener, so the loop walks up its parents to the view
        // that handles the tap.
        while (!male.hasOnClickListeners()) {
            male = (View) male.getParent();
        }
        male.performClick();
        TextView save = (TextView) choice.findViewById(R.id.act_pf_choice_btn_bobby_select_ok_tv);
        assertEquals("保存设置", save.getText().toString());
        save.performClick();
        assertTrue(idleUntil(choice::isFinishing));
        // The backend stores the preference under the user id followed by .perfId; 1 is the value
        // saved for 我是男生.
        assertEquals("1", backend.data.prefs.get(u.id + ".perfId"));

        tap(settings, "喜好设置");
        PreferenceChoiceActivity again = Robolectric.buildActivity(PreferenceChoiceActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View list2 = again.findViewById(R.id.act_pf_choice_list_view);
        laidOutTexts(list2);
        int chosen = ((TextView) withText(list2, "我是男生")).getCurrentTextColor();
        // The chosen option can only be told by its text colour, so it must differ from the colour
        // of the option that was not chosen.
        assertTrue(chosen != ((TextView) withText(list2, "我是女生")).getCurrentTextColor());
        assertEquals(0xFF353C46, chosen);
    }

    /** 关于我们 shows the app, its version and this device's id, and the copyright line under 去评分. */
    @Test
    public void aboutFromTheSettingsShowsTheVersionAndTheCopyright() throws Exception {
        SettingActivity settings = settingsFromMyPage();
        tap(settings, "关于我们");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        String shown = shownTexts(about.findViewById(android.R.id.content));
        // The header joins the app name, slogan and version in one text with newlines, followed by
        // the device id label.
        assertTrue(shown, shown.startsWith("关于|Pelverix\n随时随地，轻松阅读\n v 1.0.1|本机ID:"));
        assertTrue(shown, shown.endsWith("|去评分|Pelverix保留所有权利|"));
    }
}
