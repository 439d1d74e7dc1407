package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A user's pass through local and online reading, audio books and comics, from the screens that
 * start them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalReadingScreensTest extends ScreenServer {

    /** The first view under v that shows the text. */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The audio player from a book's detail page, once the system has started its playback service:
     * 定时 offers its times, and 30分钟 starts a countdown on the timer button that ticks each second
     * (it once re-posted itself at once, so the main thread never idled); 更多 offers 自动购买.
     */
    @Test
    public void theAudioPlayersSleepTimerCountsDownFromTheChosenTime() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1005", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        MainScreensTest.idle(1000);
        // On mobile data the player asks first.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        final View root = player.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(root).contains("第一集 雨夜") || shownTexts(root).contains("第二集 灯下")));

        find(root, "定时").performClick();
        View timer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("15分钟|30分钟|60分钟|90分钟|", shownTexts(timer));
        timer.findViewById(R.id.popup_audio_play_custom_time_30).performClick();
        MainScreensTest.idle(2000);
        assertTrue(shownTexts(root), shownTexts(root).contains("|29:5"));

        player.findViewById(R.id.id_audio_play_act_more_iv).performClick();
        MainScreensTest.idle(500);
        View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("详情|自动购买|关闭自动购买|", shownTexts(more));
    }
}
