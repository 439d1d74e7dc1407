package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.PathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local books: TXT, EPUB and UMD files imported and read from the reader's screen,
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

    /** An EBK2 file of one chapter: its header, the zlib chapter table, then the zlib text in UTF-16LE. */
    private static File ebk2(String name, String text) throws Exception {
        byte[] body = text.getBytes("UTF-16LE");
        ByteBuffer table = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        table.put(Arrays.copyOf("第一章 问".getBytes("UTF-16LE"), 64)).putInt(0).putInt(body.length);
        byte[] head = deflate(table.array()), txt = deflate(body);
        ByteBuffer ebk = ByteBuffer.allocate(112 + head.length + txt.length).order(ByteOrder.LITTLE_ENDIAN);
        ebk.putInt(1).putShort((short) 112).putShort((short) 2).putInt(ebk.capacity());
        ebk.put(Arrays.copyOf("问".getBytes("UTF-16LE"), 64));
        // The text's size, the table's and the one text block's; one chapter, one block; no media.
        ebk.putInt(body.length).putInt(head.length).putInt(txt.length).putShort((short) 1).putShort((short) 1);
        ebk.putInt(0).putInt(0).putInt(txt.length).put(head).put(txt);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), ebk.array());
        return file;
    }

    private static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(out);
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    /** The same line in an EBK2 book (its loader held the same pattern). */
    @Test
    public void anEbk2LineWithAQuestionMarkAndBracketsReadsWhole() throws Exception {
        // The app's folders, as the first run makes them once storage is granted.
        PathUtil.mkAllDirs();
        String page = firstPage(ebk2("ask.ebk2", "他问：真的吗?(笑)\r\n"));
        assertTrue(page, page.contains("他问：真的吗?(笑)"));
    }
}
