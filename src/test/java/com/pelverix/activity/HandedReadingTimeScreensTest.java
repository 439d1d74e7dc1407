package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.pelverix.R;
import com.pelverix.util.PathUtil;

import app.api.ConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicLong;

/** Values that one part hands on and another reads: the reader reads them under the sender's name. */
@RunWith(RobolectricTestRunner.class)
public class HandedReadingTimeScreensTest extends ScreenServer {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void halfAnHoursReadingOffersTheReadingTimeExchangeOnTheMainScreen() throws Exception {
        final User me = loggedInMember(0);
        store();
        BookReadingActivityNew reader = openStory(1500);
        // fifteen pages turned at once count a second or two each, then two minutes on each page
        // (the reader's clock for the page shown is set two minutes back)
        for (int i = 0; i < 15; i++) {
            ReaderScreensTest.tapNextPage(reader);
        }
        for (int i = 0; i < 15; i++) {
            ((AtomicLong) ReflectionHelpers.getField(reader, "lastOpenTime")).addAndGet(-120_000);
            ReaderScreensTest.tapNextPage(reader);
            if (i == 0) {
                assertTrue(idleUntil(() -> !me.readSeconds.isEmpty()));
                MainScreensTest.idle(2000);
                assertFalse(exchangeOffered());
            }
        }
        assertTrue(idleUntil(HandedReadingTimeScreensTest::exchangeOffered));
    }

    /** Two minutes read while the server is out of reach, two more once it is back: it counts four, the first two once. */
    @Test
    public void readingTimeThatFailedToUploadCountsOnceWhenTheServerIsBack() throws Exception {
        final User me = loggedInMember(0);
        store();
        BookReadingActivityNew reader = openStory(300);
        ConfigManager.setServerUrl("http://localhost:1/");
        ((AtomicLong) ReflectionHelpers.getField(reader, "lastOpenTime")).addAndGet(-120_000);
        ReaderScreensTest.tapNextPage(reader);
        assertTrue(idleUntil(() -> new File(PathUtil.getConfPath() + "rl.rlg_s_fail").exists()));
        ConfigManager.setServerUrl(backend.url());
        ((AtomicLong) ReflectionHelpers.getField(reader, "lastOpenTime")).addAndGet(-120_000);
        ReaderScreensTest.tapNextPage(reader);
        assertTrue(idleUntil(() -> secondsRead(me) >= 240));
        MainScreensTest.idle(2000);
        assertEquals(240, secondsRead(me));
    }

    /** Imports and opens a TXT story of the given number of paragraphs. */
    private BookReadingActivityNew openStory(int paragraphs) throws Exception {
        StringBuilder story = new StringBuilder();
        for (int i = 1; i <= paragraphs; i++) {
            story.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        File file = new File(tmp.getRoot(), "story.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(story.toString().getBytes("UTF-8"));
        out.close();
        return openImported(file);
    }

    private static int secondsRead(User u) {
        int sum = 0;
        for (int s : u.readSeconds.values()) {
            sum += s;
        }
        return sum;
    }

    private static boolean exchangeOffered() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.dialog_read_time_ex_lai) != null;
    }
}
