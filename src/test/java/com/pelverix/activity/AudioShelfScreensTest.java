package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio books: 夜雨声 played from the shelf, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioShelfScreensTest extends ScreenServer {

    ActivityController<AudioPlayActivity> player;

    ServiceController<AudioPlayService> service;

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
    }

    /** The player and its service outlive a test unless closed (the service's instance is static). */
    @After
    public void closePlayer() {
        AudioJobsScreensTest.close(player, service);
    }

    /** The player that the shelf's row of 夜雨声 opens, once its episode plays (继续播放 on mobile data). */
    View playFromTheShelf(MainActivity main, RecyclerView books) throws Exception {
        StartPathsScreensTest.rowOf(books, "夜雨声").performClick();
        player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!AudioPlayService.class.getName().equals(started.getComponent().getClassName())) { // the main screen's services come first
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        service = Robolectric.buildService(AudioPlayService.class, started).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        final View face = player.get().getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("夜雨声|周野|")));
        return face;
    }

    /**
     * 夜雨声, kept on the shelf and played from it on to 第二集 of its three: the shelf shows the share
     * listened to (it stayed at 已读:0.0%).
     */
    @Test
    public void anAudioBookListenedToShowsItsProgressOnTheShelf() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1005");
        new AddBookTask(RuntimeEnvironment.getApplication(), "1005", true).call();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("夜雨声")));
        final View face = playFromTheShelf(main, books);
        assertTrue(idleUntil(() -> shownTexts(face).contains("第一集 雨夜")));
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0")));
        player.pause().stop().destroy();
        player = null;
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("|夜雨声|听|最近阅读|周野|已读:33.3%|")));
    }
}
