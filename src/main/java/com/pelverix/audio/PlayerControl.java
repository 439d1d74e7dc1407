/*
 * Control surface of the audio player: starting, pausing, resuming, stopping and stepping through
 * chapters, listening to ExoPlayer events, and reaching the underlying player and service info. It
 * also swaps the MediaInfoLoader that supplies chapters and registers error callbacks.
 */
package com.pelverix.audio;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.pelverix.model.BookChapter;

public interface PlayerControl {

    int getChapterCount();
    void playChapter(int tmpIndex, BookChapter chapter) ;
    boolean isPlaying() ;
    void stop() ;
    void play() ;
    void resume() ;
    void pause();
    void skipNext() ;
    /**
     * Also reached by a headset-button press while paused.
     */
    void skipPrevious() ;


    void addEventListener(Player.EventListener listener);
    void removeEventListener(Player.EventListener listener);

    ExoPlayer getPlayer();
    AudioPlayService.ChapterPlayInfo getService();

    boolean setLoader(MediaInfoLoader mediaInfoLoader);
    MediaInfoLoader getLoader();

    void setCallback(int num, Callback callback);
    void removeCallback(Callback callback);

    public interface Callback{
        void onError2(String exceptionMsg);
    }
}
