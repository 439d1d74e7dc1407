package com.pelverix.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ConfigManager;

import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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

    @Test
    public void playlistMovesOnToTheNextChapterWhenOneEnds() throws Exception {
        final List<String> played = Collections.synchronizedList(new ArrayList<String>());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/get_all_chapter_info_by_bookid")) {
                    return new MockResponse().setBody("{\"status\":200,\"data\":{\"count\":2,\"chapters\":["
                            + "{\"id\":\"c1\",\"name\":\"One\",\"type\":2},{\"id\":\"c2\",\"name\":\"Two\",\"type\":2}]}}");
                }
                if (path.startsWith("/GoodBooks/getPurchaseChaptersByUserID")) {
                    return new MockResponse().setBody("{\"status\":\"1\",\"returnJSON\":[]}");
                }
                if (path.startsWith("/GoodBooks/WebApi/User/FindChapterContent")) {
                    String id = request.getBody().readUtf8().contains("ChapterId=c2") ? "c2" : "c1";
                    played.add(id);
                    return new MockResponse().setBody("{\"status\":\"1\",\"returnJSON\":{\"chapterId\":\"" + id
                            + "\",\"content\":\"https://cdn.example/audio/" + id + ".mp3\"}}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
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
        assertEquals(Arrays.asList("c1", "c2"), played);
    }
}
