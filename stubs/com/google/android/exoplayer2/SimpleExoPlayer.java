// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer:
// the player. It plays the windows of a playlist one after another, moves on to the next window when
// one ends, and tells its listeners on the main thread.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.source.DynamicConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleExoPlayer implements ExoPlayer, DynamicConcatenatingMediaSource.Listener {

    private final Context context;
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private DynamicConcatenatingMediaSource playlist;
    private MediaPlayer mediaPlayer;
    private boolean mediaPrepared;
    private int windowIndex = C.INDEX_UNSET;
    private long pendingPositionMs;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void addListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Plays the given playlist (or single source) from its first window. */
    public void prepare(MediaSource source) {
        if (playlist != null && playlist != source) playlist.setListener(null);
        if (source instanceof DynamicConcatenatingMediaSource) {
            playlist = (DynamicConcatenatingMediaSource) source;
        } else {
            playlist = new DynamicConcatenatingMediaSource();
            playlist.addMediaSource(0, source, null);
        }
        playlist.setListener(this);
        windowIndex = playlist.getSize() > 0 ? 0 : C.INDEX_UNSET;
        timelineChanged();
        load(0);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (mediaPrepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        stateChanged();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    /** Moves to the window; C.TIME_UNSET means its start. */
    public void seekTo(int windowIndex, long positionMs) {
        long position = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        // An out-of-range window index is ignored here and the call returns without notifying
        // anyone, whereas ExoPlayer throws IllegalSeekPositionException.
        if (playlist == null || windowIndex < 0 || windowIndex >= playlist.getSize()) return;
        if (windowIndex != this.windowIndex || mediaPlayer == null) {
            this.windowIndex = windowIndex;
            load(position);
            for (EventListener l : copy()) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        } else if (mediaPrepared) {
            // as ExoPlayer, a seek buffers, and is ready again once the media player has sought
            setState(STATE_BUFFERING);
            mediaPlayer.seekTo((int) position);
            for (EventListener l : copy()) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        } else {
            pendingPositionMs = position;
        }
        for (EventListener l : copy()) l.onSeekProcessed();
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public int getNextWindowIndex() {
        // Only the next position in the list counts here and repeat mode is not applied, unlike
        // ExoPlayer, where the next window also depends on the repeat mode.
        return playlist != null && windowIndex != C.INDEX_UNSET && windowIndex + 1 < playlist.getSize() ? windowIndex + 1 : C.INDEX_UNSET;
    }

    public int getPreviousWindowIndex() {
        // As with the next window, repeat mode plays no part here, unlike ExoPlayer.
        return windowIndex > 0 ? windowIndex - 1 : C.INDEX_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        return mediaPrepared ? mediaPlayer.getCurrentPosition() : pendingPositionMs;
    }

    @Override
    public long getDuration() {
        return mediaPrepared ? mediaPlayer.getDuration() : C.TIME_UNSET;
    }

    public Timeline getCurrentTimeline() {
        return new Timeline(playlist == null ? 0 : playlist.getSize());
    }

    public void release() {
        releaseMedia();
        if (playlist != null) playlist.setListener(null);
        playlist = null;
        windowIndex = C.INDEX_UNSET;
        listeners.clear();
    }

    @Override
    public void onSourceAdded(int index) {
        if (windowIndex == C.INDEX_UNSET) {
            windowIndex = 0;
            timelineChanged();
            load(0);
            return;
        }
        if (index <= windowIndex) windowIndex++;
        timelineChanged();
    }

    @Override
    public void onSourceRemoved(int index) {
        if (index < windowIndex) {
            windowIndex--;
        } else if (index == windowIndex) {
            windowIndex = Math.min(windowIndex, playlist.getSize() - 1);
            if (windowIndex < 0) {
                windowIndex = C.INDEX_UNSET;
                releaseMedia();
                setState(STATE_IDLE);
            } else {
                load(0);
            }
        }
        timelineChanged();
    }

    /** Opens the current window in a new MediaPlayer, to start at positionMs. */
    private void load(long positionMs) {
        releaseMedia();
        pendingPositionMs = positionMs;
        if (windowIndex == C.INDEX_UNSET) {
            setState(STATE_IDLE);
            return;
        }
        MediaSource source = playlist.getMediaSource(windowIndex);
        // A window whose source is not an ExtractorMediaSource gets no media player, and the
        // playback state is left as it was, whereas ExoPlayer can play any MediaSource.
        if (!(source instanceof ExtractorMediaSource)) return;
        final ExtractorMediaSource media = (ExtractorMediaSource) source;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                mediaPrepared = true;
                if (pendingPositionMs > 0) mp.seekTo((int) pendingPositionMs);
                if (playWhenReady) mp.start();
                for (EventListener l : copy()) l.onLoadingChanged(false);
                // Tracks are always reported as empty arrays, unlike ExoPlayer, which reports the
                // tracks found in the media.
                for (EventListener l : copy()) l.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray());
                // as ExoPlayer, a start position sought is ready once the media player stands there
                if (pendingPositionMs <= 0) setState(STATE_READY);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp == mediaPlayer && mediaPrepared) setState(STATE_READY);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                int next = getNextWindowIndex();
                if (next == C.INDEX_UNSET) {
                    setState(STATE_ENDED);
                    return;
                }
                windowIndex = next;
                load(0);
                for (EventListener l : copy()) l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) fail(media, new IOException("MediaPlayer error " + what + "/" + extra));
                return true;
            }
        });
        try {
            Map<String, String> headers = new HashMap<String, String>();
            if (media.getUserAgent() != null) headers.put("User-Agent", media.getUserAgent());
            Uri uri = media.getUri();
            player.setDataSource(context, uri, headers);
            setState(STATE_BUFFERING);
            for (EventListener l : copy()) l.onLoadingChanged(true);
            player.prepareAsync();
        } catch (IOException e) {
            fail(media, e);
        } catch (RuntimeException e) {
            fail(media, new IOException(e));
        }
    }

    private void fail(ExtractorMediaSource media, IOException error) {
        releaseMedia();
        setState(STATE_IDLE);
        media.reportLoadError(error);
        ExoPlaybackException exception = new ExoPlaybackException(error.getMessage());
        exception.initCause(error);
        for (EventListener l : copy()) l.onPlayerError(exception);
    }

    private void releaseMedia() {
        if (mediaPlayer != null) {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            old.release();
        }
        mediaPrepared = false;
    }

    private void setState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        stateChanged();
    }

    private void stateChanged() {
        for (EventListener l : copy()) l.onPlayerStateChanged(playWhenReady, playbackState);
    }

    private void timelineChanged() {
        Timeline timeline = getCurrentTimeline();
        for (EventListener l : copy()) l.onTimelineChanged(timeline, null);
    }

    private List<EventListener> copy() {
        return new ArrayList<EventListener>(listeners);
    }
}
