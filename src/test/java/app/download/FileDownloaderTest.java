package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.ServerBackedTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Data;

/**
 * Downloads of fonts, pictures and chapters: a whole file lands at its path, a failed one
 * leaves nothing there.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends ServerBackedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadSavesTheServersFontAtThePath() throws Exception {
        // the font's address names another host: the app sends it to the configured server
        File dest = new File(tmp.getRoot(), "fonts/a.ttf");
        assertTrue(FileDownloader.downloadFile("https://cdn.example/GoodBooks/fonts/Arvo-Regular.ttf", dest.getPath()));
        assertArrayEquals(Data.resource("fonts/Arvo-Regular.ttf"), Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        File dest = new File(tmp.getRoot(), "a.jpgx");
        assertFalse(FileDownloader.downloadFile(server.url() + "/GoodBooks/cover/none.png", dest.getPath()));
        assertFalse(dest.exists());
    }
}
