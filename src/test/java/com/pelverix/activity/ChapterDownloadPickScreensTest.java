package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelverix.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's chapter download (下载): choosing chapters as a finger does. */
@RunWith(RobolectricTestRunner.class)
public class ChapterDownloadPickScreensTest extends ScreenServer {

    /** A finger's tap on the middle of the view, with the list's tap delay passed. */
    private static void fingerTap(View screen, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A tap on a chapter's name in the chapter download of 星辰之下 picks it, as a tap on its box
     * does: 第四章 is chosen at its 20 coins (the row's focusable box kept the list from taking it).
     */
    @Test
    public void aTapOnAChaptersNamePicksIt() throws Exception {
        noBooksKept();
        loggedInMember(200);
        BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        final BatchDownloadActivity batch = BuyPanelsScreensTest.chapterDownload(reader);
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        chapters.performItemClick(null, 0, 0);
        MainScreensTest.idle(500);
        View screen = batch.getWindow().getDecorView();
        laidOutTexts(screen);
        fingerTap(screen, withText(chapters, "第四章 远行"));
        String shown = laidOutTexts(screen);
        assertTrue(shown, shown.contains("|合计：1章|20金币|余额：180 金币|立即购买|"));
    }
}
