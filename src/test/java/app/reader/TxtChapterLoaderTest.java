/*
 * Writes text into a temporary file as UTF-8 and opens it with TxtChapterLoader. The first test
 * reads every window back and compares the joined result with the original text. The second test
 * checks how buildShowables turns raw text into a title followed by indented paragraphs.
 */
package app.reader;

import static org.junit.Assert.assertEquals;

import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TXT books are read in 20 KiB windows: the windows must give back the file's text, each line
 * once, in the charset that the file is written in.
 */
@RunWith(RobolectricTestRunner.class)
public class TxtChapterLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile throws if the named file already exists, so each test can build only
     * one loader with this helper.
     */
    private TxtChapterLoader loader(String text) throws Exception {
        File f = tmp.newFile("a.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        Book book = new Book();
        book.setBookID("t1");
        book.setBookTitle("书名");
        TxtChapterLoader loader = new TxtChapterLoader(RuntimeEnvironment.getApplication(), new ReaderStyle(),
                ReadRecord.newRecord("t1"), f.getPath(), book);
        loader.initSpacing();
        return loader;
    }

    @Test
    public void windowsGiveBackEveryLineOnceInTheFilesCharset() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each line is mostly three-byte UTF-8 characters. The loop stops at the first line that
        // brings the text to at least 50000 bytes. With 20 KiB (20480-byte) windows that needs
        // three windows: two full ones cover 40960 bytes, and the third holds the rest.
        for (int i = 0; sb.toString().getBytes("UTF-8").length < 50000; i++) {
            sb.append("第").append(i).append("行，雾还没有散去").append('\n');
        }
        String text = sb.toString();
        TxtChapterLoader loader = loader(text);

        assertEquals(3, loader.getChapterCount());
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < loader.getChapterCount(); i++) {
            all.append(loader.readChapter(i));
        }
        // Exact equality shows that no line is lost or doubled where one window ends and the next
        // begins, and that multi-byte characters are decoded whole.
        assertEquals(text, all.toString());
    }

    @Test
    public void longLinesBecome2000CharParagraphsAfterTheTitle() throws Exception {
        TxtChapterLoader loader = loader("短\n");
        // 4500 copies of one character: split at 2000 characters, this gives paragraphs of 2000,
        // 2000 and 500 characters.
        String longLine = new String(new char[4500]).replace('\0', '字');
        ArrayList<Showable> list = loader.buildShowables(longLine + "\n<b>粗</b>体", 0);

        // Item 0 is the book's title. Each later item carries two ideographic spaces of indent,
        // which is why the lengths are 2002, 2002 and 502.
        assertEquals("书名", list.get(0).getContent());
        assertEquals(5, list.size());
        assertEquals("\u3000\u3000" + longLine.substring(0, 2000), list.get(1).getContent());
        assertEquals(2002, list.get(2).getContent().length());
        assertEquals(502, list.get(3).getContent().length());
        // The bold tags are removed, and the second line becomes a paragraph of its own.
        assertEquals("\u3000\u3000粗体", list.get(4).getContent());
    }
}
