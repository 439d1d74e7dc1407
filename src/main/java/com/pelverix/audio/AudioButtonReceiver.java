/*
 * Turns media-button broadcasts into player commands on key release, and ignores them when no
 * AudioPlayService instance exists. The next and previous keys act at once, mapped here to pause
 * and skipNext. Headset-hook presses are counted in a static counter and judged 500 ms later by
 * run: one press resumes or skips back, two pause, and three or more skip forward.
 */
package com.pelverix.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.core.sdk.task.BackgroundTask;

import java.util.concurrent.atomic.AtomicInteger;

public class AudioButtonReceiver extends BroadcastReceiver implements Runnable {

    private static String TAG = "AudioButtonReceiver";

    /**
     * Static, so presses seen by separate receiver instances add to one count.
     */
    private static AtomicInteger clickCount = new AtomicInteger(0);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_UP passes, so each press counts once rather than once for down and once for
        // up.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }

        PlayerControl playerControl = AudioPlayService.getInstance();
        if (playerControl == null) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:// 87
                playerControl.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:// 88
                playerControl.skipNext();
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:// 79
                clickCount.incrementAndGet();
                BackgroundTask.getTaskHandler().postDelayed(this, 500L);
                break;
        }
    }

    @Override
    public void run() {
        try {
            PlayerControl playerControl = AudioPlayService.getInstance();
            if (playerControl == null) {
                return;
            }

            // 连击时每次按键都会投递一次，计数已被前一次处理时不再响应
            if (clickCount.get() == 0) {
                return;
            }
            if (clickCount.get() == 1) {
                if (playerControl.isPlaying()) {
                    playerControl.resume();
                } else {
                    playerControl.skipPrevious();
                }
            } else if (clickCount.get() == 2) {
                playerControl.pause();
            } else {
                playerControl.skipNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Resets even on the early returns above. So two presses within 500 ms give count 2 on
            // the first run (pause) and 0 on the second.
            clickCount.set(0);
        }
    }
}
