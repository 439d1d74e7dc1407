package com.pelverix.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ConfigManager;

import com.pelverix.model.Book;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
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
public class AudioPlayServiceTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    private static MockResponse content(String id, String text) {
        return new MockResponse().setBody("{\"status\":\"1\",\"returnJSON\":{\"chapterId\":\"" + id + "\",\"content\":\"" + text + "\"}}");
    }

    @Test
    public void playlistMovesOnToTheNextChapterWhenOneEnds() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"data\":{\"count\":2,\"chapters\":["
                + "{\"id\":\"c1\",\"name\":\"One\",\"type\":2},{\"id\":\"c2\",\"name\":\"Two\",\"type\":2}]}}"));
        server.enqueue(content("c1", "https://cdn.example/audio/one.mp3"));
        server.enqueue(content("c2", "https://cdn.example/audio/two.mp3"));
        Book book = new Book();
        book.setBookID("a1");
        book.setBookFormat("mp3");
        AudioPlayService service = Robolectric.buildService(AudioPlayService.class).create().get();
        MediaInfoLoaderImpl loader = new MediaInfoLoaderImpl(book);

        service.setLoader(loader);
        for (int i = 0; i < 100 && loader.getReadRecord().getChapterIndex() != 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        }

        assertEquals(1, loader.getReadRecord().getChapterIndex());
        assertEquals(3, server.getRequestCount());
    }
}
