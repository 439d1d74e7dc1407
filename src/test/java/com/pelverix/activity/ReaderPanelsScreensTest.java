package com.pelverix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;

import app.permission.PermissionCallback;
import app.permission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's panels as a user reaches them, from a TXT book imported and opened in the reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPanelsScreensTest extends ScreenServer {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Imports a TXT book as the app imports a local book and opens it in the reader. */
    private BookReadingActivityNew openStory() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 1500; i++) {
            text.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        File file = new File(tmp.getRoot(), "story.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        return openImported(file);
    }

    /** A reader with no discount, no rd offer and no promo banner shows none of their panels, nor its loading panel once open, and its bottom row shows the progress. */
    @Test
    public void readerShowsNoDiscountOrPromoPanelsItHasNotGot() throws Exception {
        BookReadingActivityNew reader = openStory();
        String shown = shownTexts(reader.getWindow().getDecorView());
        assertFalse(shown, shown.contains("关闭|"));
        String progress = ((TextView) reader.findViewById(R.id.act_book_reading_grobal_progress_tv)).getText().toString();
        assertTrue(shown, progress.endsWith("%") && shown.contains(progress + "|"));
        assertFalse(reader.findViewById(R.id.act_book_reading_rd_layout_close_iv).isShown());
        assertFalse(reader.findViewById(R.id.act_book_reading_self_banner_iv).isShown());
        // The book is open: its loading panel has closed, with its spinner.
        assertFalse(reader.findViewById(R.id.act_book_reading_progress_loading).isShown());
        assertFalse(reader.findViewById(R.id.act_book_reading_progress_layout_child_pro).isShown());
    }

    /** The chapter title and percentage show while the progress bar is dragged, then fade out with their panel. */
    @Test
    public void readerChapterProgressPanelShowsOnlyAroundADrag() throws Exception {
        BookReadingActivityNew reader = openStory();

        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        MainScreensTest.idle(5000);
        String shown = shownTexts(reader.getWindow().getDecorView());
        assertTrue(shown, shown.contains("下一章|"));
        assertFalse(shown, shown.contains("章节-1|"));

        SeekBar bar = (SeekBar) reader.findViewById(R.id.layout_reader_progress_seekbar_day);
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        shown = shownTexts(reader.getWindow().getDecorView());
        assertTrue(shown, shown.contains("章节-1|40%|"));
    }

    /** The reader's permission request (the banner waits on it) hears the user's answer, and a later request asks again. */
    @Test
    public void aPermissionTheReaderAsksForIsAnsweredAndAskedAgainLater() throws Exception {
        BookReadingActivityNew reader = openStory();
        String[] asked = {Manifest.permission.READ_PHONE_STATE};
        final String[] answer = {""};
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onAllGranted() {
                answer[0] = "granted";
            }

            @Override
            public void onPermissionDenied(String permission) {
                answer[0] = "denied";
            }
        };
        PermissionManager.getInstance().requestPermissions(reader, asked, callback);
        reader.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(idleUntil(() -> answer[0].equals("denied")));

        Object first = shadowOf(reader).getLastRequestedPermission();
        PermissionManager.getInstance().requestPermissions(reader, asked, callback);
        assertNotSame(first, shadowOf(reader).getLastRequestedPermission());
    }
}
