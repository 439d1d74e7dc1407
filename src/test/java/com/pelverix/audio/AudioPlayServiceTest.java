package com.pelverix.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ServerBackedTest;

import com.pelverix.model.Book;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An audio book plays its chapters as one playlist: when a chapter ends, the next one is loaded
 * and played, and the read record follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayServiceTest extends ServerBackedTest {

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    @Test
    public void playlistMovesOnToTheNextChapterWhenOneEnds() throws Exception {
        Book book = new Book();
        book.setBookID("1005");
        book.setBookFormat("mp3");
        AudioPlayService service = Robolectric.buildService(AudioPlayService.class).create().get();
        MediaInfoLoaderImpl loader = new MediaInfoLoaderImpl(book);

        service.setLoader(loader);
        for (int i = 0; i < 100 && loader.getReadRecord().getChapterIndex() != 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        }

        assertEquals(1, loader.getReadRecord().getChapterIndex());
        // each chapter's mp3 address was asked of the server once
        assertEquals(2, server.data.count("/GoodBooks/WebApi/User/FindChapterContent"));
    }
}
