package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.util.PathUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.User;

/** Chapters bought and downloaded, then read with the network gone. */
@RunWith(RobolectricTestRunner.class)
public class OfflineReadingScreensTest extends ScreenServer {

    /**
     * 星辰之下's 后2章 bought with coins on the reader's batch panel (立即购买): the panel closes (it
     * stayed up, offering the chapters just bought at the balance before), and 第四章 and 第五章
     * are read with the server and the network gone.
     */
    @Test
    public void chaptersBoughtOnTheReadersBatchPanelCloseItAndAreReadOffline() throws Exception {
        noBooksKept();
        final User me = loggedInMember(200);
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        // the reader's auto-buy takes 第三章 ahead as it opens 第一章
        assertTrue(idleUntil(() -> me.coin == 180));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View batch = reader.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        assertTrue(shownTexts(batch), shownTexts(batch).startsWith("后2章|40金币|"));
        withText(batch, "立即购买").performClick();
        assertTrue(idleUntil(() -> me.coin == 140 && new File(PathUtil.getOnlineDatPath("1002", "100205")).length() > 10));
        assertTrue(shownTexts(batch), MainScreensTest.waitFor(() -> !batch.isShown()));

        backend.stop();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
            MainScreensTest.idle(1000);
            assertTrue(ReaderScreensTest.opened(reader, ""));
        }
        assertTrue(idleUntil(() -> "第五章 回信".equals(text(reader, R.id.layout_reader_progress_chapter_title))
                && page(reader).contains("她收到了他的回信")));
    }
}
