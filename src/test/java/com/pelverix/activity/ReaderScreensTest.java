package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.api.ConfigManager;
import app.reader.PageBuilder;
import app.reader.Showable;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.task.BookImportHelper;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The reading screens, opened as the shelf opens them: an imported TXT book in the reader, a comic
 * in the comic reader, a local PDF in the PDF screen. The server answers every call empty.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    private static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    @Test
    public void readerShowsTheTextOfAnImportedTxtBook() throws Exception {
        File file = write(new File(tmp.getRoot(), "story.txt"), "第一章 出发\n清晨的雾还没有散去。\n".getBytes("UTF-8"));
        Book book = BookImportHelper.createBookFromFile(file);
        BookImportHelper.applyFileInfo(file.getPath(), file.getName(), book);
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        MainScreensTest.idle(3000);

        PageBuilder pages = ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getHelper();
        assertNotNull(pages);
        StringBuilder text = new StringBuilder();
        for (Showable s : pages.getCurrentShowables()) {
            text.append(s.getContent());
        }
        assertTrue(text.toString(), text.toString().contains("清晨的雾还没有散去。"));
        assertEquals(pages.getChapterTitle(0), ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString());
    }

    @Test
    public void comicReaderComesUpWithItsPageList() throws Exception {
        Book book = new Book();
        book.setBookID("c1");
        book.setBookTitle("Harbour");
        book.setBookFormat("cartoon");
        CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                CartoonReadingActivity.createIntent(RuntimeEnvironment.getApplication(), book, 0)).setup().get();
        MainScreensTest.idle(1000);

        assertFalse(comic.isFinishing());
        assertTrue(comic.findViewById(R.id.act_cartoon_reading_recycler).isShown());
    }

    /** The platform's PDF renderer has no host library under Robolectric, so only its refusal runs. */
    @Test
    public void pdfScreenReportsABookFileItCannotOpenAndCloses() throws Exception {
        Book book = new Book();
        book.setBookID("p1");
        book.setBookTitle("Manual");
        book.setBookFormat("pdfv2");
        book.setBookURL("missing.pdf");
        PDFBrowseActivity pdf = Robolectric.buildActivity(PDFBrowseActivity.class,
                PDFBrowseActivity.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(pdf.findViewById(R.id.act_pdf_browse_list));
        assertEquals("文件打开失败", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
    }
}
