package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local books, second pass: TXT, EPUB and UMD files imported and read from the reader's screen,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBooksScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
    }

    /** The text of the first page of the file imported and opened in the reader, once it shows. */
    private static String firstPage(File file) throws Exception {
        BookReadingActivityNew reader = openImported(file);
        SimpleReaderView view = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        assertTrue(idleUntil(() -> view.getCurPageInfo() != null));
        return page(reader);
    }

    /** An EPUB file of one chapter, its text one paragraph. */
    private static File epub(String name, String paragraph) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        String[][] entries = {
                {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>"},
                {"OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章 问</text></navLabel><content src=\"c1.xhtml\"/></navPoint></navMap></ncx>"},
                {"OEBPS/c1.xhtml", "<html><body><p>" + paragraph + "</p></body></html>"}};
        for (String[] e : entries) {
            zip.putNextEntry(new ZipEntry(e[0]));
            zip.write(e[1].getBytes("UTF-8"));
        }
        zip.close();
        return file;
    }

    /**
     * A line with a question mark and brackets in ASCII reads whole in a TXT and an EPUB book (the
     * loaders' line-break pattern took "(", ")" and "?" for breaks: the line was cut into three
     * paragraphs and lost them).
     */
    @Test
    public void aLineWithAQuestionMarkAndBracketsReadsWhole() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ask.txt");
        java.nio.file.Files.write(txt.toPath(), "第一章 问\n他问：真的吗?(笑)\n".getBytes("UTF-8"));
        String page = firstPage(txt);
        assertTrue(page, page.contains("他问：真的吗?(笑)"));

        page = firstPage(epub("ask.epub", "她问：好吗?(轻声)"));
        assertTrue(page, page.contains("她问：好吗?(轻声)"));
    }
}
