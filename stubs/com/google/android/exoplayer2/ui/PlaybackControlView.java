// Stand-in for ExoPlayer 2's playback control view (com.google.android.exoplayer2.ui), as the audio
// book player uses it: a line of what plays, a seek bar with times, and buttons for previous, rewind,
// play/pause, fast forward, next, the playlist and the sleep timer, with a loading indicator.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.pelverix.audio.MediaInfoLoader;

import java.util.Locale;

public class PlaybackControlView extends LinearLayout {

    public interface OnCustomViewClickListener {
        void onPlayListClick();

        /** location is the timer button's place on screen. */
        void onCustomTimeClick(int[] location);

        void onNextClick();

        void onPreviousClick();

        void onPlayOrPauseClick(boolean isPlayOrPause);

        void onFastForwardClick(boolean isForward);

        void onScrubClick();
    }

    /**
     * Both skip buttons move 15 s here, whereas ExoPlayer's view by default rewinds 5 s and
     * fast-forwards 15 s.
     */
    private static final long SKIP_MS = 15000;

    private final TextView descText;
    private final TextView positionText;
    private final TextView durationText;
    private final SeekBar seekBar;
    private final ProgressBar loading;
    private final Button playButton;
    private final Button timerButton;
    private ExoPlayer player;
    private OnCustomViewClickListener listener;
    private boolean scrubbing;

    private final Player.EventListener playerListener = new Player.DefaultEventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            update();
        }
    };

    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            update();
            if (getVisibility() == VISIBLE) postDelayed(this, 1000);
        }
    };

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        descText = new TextView(context);
        descText.setGravity(Gravity.CENTER);
        addView(descText);

        LinearLayout progressRow = row(context);
        positionText = new TextView(context);
        seekBar = new SeekBar(context);
        durationText = new TextView(context);
        progressRow.addView(positionText);
        progressRow.addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        progressRow.addView(durationText);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) positionText.setText(time(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                scrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                scrubbing = false;
                if (player != null) player.seekTo(bar.getProgress());
                if (listener != null) listener.onScrubClick();
            }
        });

        LinearLayout buttons = row(context);
        button(context, buttons, "上一集", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPreviousClick();
            }
        });
        button(context, buttons, "-15s", new OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(-SKIP_MS);
                if (listener != null) listener.onFastForwardClick(false);
            }
        });
        playButton = button(context, buttons, "播放", new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean play = player == null || !player.getPlayWhenReady() || player.getPlaybackState() == Player.STATE_ENDED;
                if (player != null) player.setPlayWhenReady(play);
                if (listener != null) listener.onPlayOrPauseClick(play);
            }
        });
        button(context, buttons, "+15s", new OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(SKIP_MS);
                if (listener != null) listener.onFastForwardClick(true);
            }
        });
        button(context, buttons, "下一集", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNextClick();
            }
        });

        LinearLayout extras = row(context);
        button(context, extras, "播放列表", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPlayListClick();
            }
        });
        timerButton = button(context, extras, "定时", new OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                if (listener != null) listener.onCustomTimeClick(location);
            }
        });
        loading = new ProgressBar(context);
        loading.setVisibility(GONE);
        extras.addView(loading);
        update();
    }

    private LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private Button button(Context context, LinearLayout row, String text, OnClickListener click) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(click);
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public void setPlayer(ExoPlayer player) {
        if (this.player != null) this.player.removeListener(playerListener);
        this.player = player;
        if (player != null) player.addListener(playerListener);
        update();
    }

    /** Shows the book's title until setPlayDesc names the chapter. */
    public void setMediaInfoLoader(MediaInfoLoader loader) {
        if (loader != null && loader.getBook() != null && descText.length() == 0) {
            descText.setText(loader.getBook().getBookTitle());
        }
    }

    public void setOnCustomViewClickListener(OnCustomViewClickListener listener) {
        this.listener = listener;
    }

    public void setPlayDesc(String desc) {
        descText.setText(desc);
    }

    public void setTimerText(String text) {
        timerButton.setText(text);
    }

    /**
     * The view stays visible until the caller changes its visibility, unlike ExoPlayer's view,
     * which hides itself after its show timeout, 5 s by default.
     */
    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(updateProgress);
        post(updateProgress);
    }

    /** from names the caller, for its logs. */
    public void showLoadingPro(String from) {
        loading.setVisibility(VISIBLE);
    }

    public void hideLoadingPro(String from) {
        loading.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(updateProgress);
    }

    private void skip(long deltaMs) {
        if (player == null) return;
        long duration = player.getDuration();
        long target = Math.max(0, player.getCurrentPosition() + deltaMs);
        if (duration != C.TIME_UNSET) target = Math.min(target, duration);
        player.seekTo(target);
    }

    private void update() {
        boolean playing = player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        playButton.setText(playing ? "暂停" : "播放");
        if (player == null || scrubbing) return;
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        seekBar.setMax(duration == C.TIME_UNSET ? 0 : (int) duration);
        seekBar.setProgress((int) position);
        positionText.setText(time(position));
        durationText.setText(duration == C.TIME_UNSET ? time(0) : time(duration));
    }

    private static String time(long ms) {
        // Minutes are not folded into hours, unlike ExoPlayer's time formatting, which adds an
        // hours field at an hour or more. For example, 3,725,000 ms is 3725 s and shows as 62:05
        // here, not 1:02:05.
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
