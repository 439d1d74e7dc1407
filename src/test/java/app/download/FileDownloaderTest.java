package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.ConfigManager;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads of fonts, pictures and chapters: a whole file lands at its path, a failed one
 * leaves nothing there.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    @Test
    public void downloadSavesTheBodyAtThePath() throws Exception {
        server.enqueue(new MockResponse().setBody("font bytes"));
        File dest = new File(tmp.getRoot(), "fonts/a.ttf");
        assertTrue(FileDownloader.downloadFile("https://cdn.example/fonts/a.ttf", dest.getPath()));
        assertEquals("font bytes", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        assertEquals("/fonts/a.ttf", server.takeRequest().getPath());
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        File dest = new File(tmp.getRoot(), "a.jpgx");
        assertFalse(FileDownloader.downloadFile("https://cdn.example/a.jpgx", dest.getPath()));
        assertFalse(dest.exists());
    }
}
