package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio books as a listener meets them after the first episode: going back to the player while it plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioPassScreensTest extends ScreenServer {

    private ActivityController<AudioPlayActivity> player;

    private ServiceController<AudioPlayService> service;

    /** The player and its service outlive a test unless closed (the service's instance is static). */
    @After
    public void closePlayer() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** 夜雨声's player from its page, once its first episode plays (继续播放 on mobile data). */
    private View playing() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        player = Robolectric.buildActivity(AudioPlayActivity.class, MediaScreensTest.readFromItsPage("1005", "周野")).setup();
        service = Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        final View face = player.get().getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第一集 雨夜")));
        return face;
    }

    /**
     * The playing notification tapped while the player is open brings that player back, 第二集 playing
     * on, with no second player asking about mobile data again (the manifest let each tap open another
     * player, so its onNewIntent was never reached).
     */
    @Test
    public void theNotificationBringsBackTheOpenPlayer() throws Exception {
        final View face = playing();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下")));
        Dialog mobileData = ShadowDialog.getLatestDialog();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        ActivityInfo screen = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(tapped.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, screen.launchMode);
        player.newIntent(tapped);
        service.startCommand(0, 2);
        MainScreensTest.idle(2000);
        assertTrue(shownTexts(face), shownTexts(face).contains("夜雨声|周野|") && shownTexts(face).contains("第二集 灯下|") && shownTexts(face).contains("|暂停|"));
        assertFalse(ShadowDialog.getLatestDialog() != mobileData && ShadowDialog.getLatestDialog().isShowing());
    }
}
