/*
 * Builds UMD files byte by byte with the nested Umd writer, saves each one to the temporary folder
 * and parses it with UmdParser. The writer's methods return the writer itself, so a book is
 * chained in file order: start, text records, offset and title tables, compressed text blocks,
 * then end. The checks cover title, author, the joined text and the chapter list (title, offset,
 * length, preamble flag). They also check that malformed input throws an exception whose message
 * starts with "It's not a".
 */
package app.umd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UMD books as UmdParser reads them: header records, chapter tables and zlib text blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class UmdParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Little-endian writer for the UMD records. */
    public static class Umd {
        /**
         * Every record goes into this one buffer; end reads its size, so end must be chained last.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Writes the low byte first. ByteArrayOutputStream.write keeps only the low 8 bits of its
         * argument, so 0x01020304 becomes 04 03 02 01.
         */
        public Umd i32(int v) {
            out.write(v); out.write(v >> 8); out.write(v >> 16); out.write(v >> 24);
            return this;
        }

        public Umd b(int... bs) {
            for (int x : bs) out.write(x);
            return this;
        }

        /**
         * Two bytes per character, low byte first, so "Title" takes 10 bytes.
         */
        public Umd chars(String s) {
            for (char c : s.toCharArray()) { out.write(c); out.write(c >> 8); }
            return this;
        }

        /**
         * Writes the leading 32-bit value, then an 8-byte header record: '#', id 1, two zero
         * bytes, the length 8, the type byte and two zero bytes. The tests use type 1 for text
         * books.
         */
        public Umd start(int type) {
            return i32(0xde9a9b89).b('#', 1, 0, 0, 8).b(type).b(0, 0);
        }

        public Umd text(int id, String s) {
            // The length byte counts the whole record, including its five header bytes: "Title"
            // gives 5 + 10 = 15.
            return b('#', id, 0, 0, 5 + 2 * s.length()).chars(s);
        }

        /** A table record (0x83 offsets, 0x84 titles): the check value twice, then the data length + 9. */
        public Umd table(int id, byte[] data) {
            // The '#' part's length of 9 is its five bytes plus the 4-byte check value. The '$'
            // length counts its own nine bytes ('$', check, length) plus the data, so two offsets
            // give 8 + 9 = 17.
            b('#', id, 0, 1, 9).i32(77).b('$').i32(77).i32(data.length + 9);
            out.write(data, 0, data.length);
            return this;
        }

        public Umd offsets(int... charOffsets) {
            Umd d = new Umd();
            // Offsets are given in characters and stored as byte offsets: offsets(0, 6) writes 0
            // and 12.
            for (int o : charOffsets) d.i32(o * 2);
            return table(0x83, d.out.toByteArray());
        }

        public Umd titles(String... titles) {
            Umd d = new Umd();
            // Each title is preceded by its byte length: "One" is written as 6 and then six bytes.
            for (String t : titles) d.b(2 * t.length()).chars(t);
            b('#', 0x84, 0, 1, 9).i32(5).b('$').i32(5).i32(0);
            out.write(d.out.toByteArray(), 0, d.out.size());
            return this;
        }

        public Umd block(String text) throws Exception {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            // Each block compresses its text on its own, as a separate zlib stream.
            DeflaterOutputStream dz = new DeflaterOutputStream(z);
            dz.write(new Umd().chars(text).out.toByteArray());
            // close finishes the compressed stream. It must come before z.size() is read, or bytes
            // still held in the deflater would be left out of the block and its length.
            dz.close();
            b('$').i32(1).i32(z.size() + 9);
            out.write(z.toByteArray(), 0, z.size());
            return this;
        }

        public Umd end() {
            // The chained b call runs before the argument of i32 is evaluated, so out.size()
            // already includes the five header bytes of this record.
            return b('#', 12, 0, 1, 9).i32(out.size() + 9);
        }

        public File save(File f) throws Exception {
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(out.toByteArray());
            fo.close();
            return f;
        }
    }

    private File file(Umd u) throws Exception {
        // newFile with no name makes a fresh uniquely named file on each call, so one test can
        // parse several books.
        return u.save(tmp.newFile());
    }

    @Test
    public void parsesMetadataChaptersAndTextOverSeveralBlocks() throws Exception {
        // "first " is six characters long, so the offset 6 of chapter Two falls where "second"
        // begins. The two blocks are decompressed and joined into one text.
        UmdBook book = new UmdParser().parse(file(new Umd().start(1).text(2, "Title").text(3, "Author")
                .offsets(0, 6).titles("One", "Two").block("first ").block("second").end()));

        assertEquals("Title", book.getTitle());
        assertEquals("Author", book.getAuthor());
        assertEquals("first second", book.getText());
        List<Chapter> cs = book.getTextInfo().chapters;
        assertEquals(2, cs.size());
        assertEquals("One", cs.get(0).title);
        // Chapter offsets and lengths are in characters of getText, not in the bytes of the file.
        assertEquals("first ", book.getText().substring(cs.get(0).offset, cs.get(0).offset + cs.get(0).length));
        assertEquals("Two", cs.get(1).title);
        assertEquals("second", book.getText().substring(cs.get(1).offset, cs.get(1).offset + cs.get(1).length));
    }

    @Test
    public void textBeforeTheFirstChapterComesFirst() throws Exception {
        // The only chapter starts at character 4, so "pre " comes before it. The parser puts a
        // preamble chapter covering characters 0 to 4 ahead of "One".
        UmdBook book = new UmdParser().parse(file(new Umd().start(1).text(2, "T")
                .offsets(4).titles("One").block("pre one text").end()));

        List<Chapter> cs = book.getTextInfo().chapters;
        assertEquals(2, cs.size());
        assertTrue(cs.get(0).preamble);
        assertEquals(0, cs.get(0).offset);
        assertEquals(4, cs.get(0).length);
        assertEquals("One", cs.get(1).title);
        assertEquals(4, cs.get(1).offset);
    }

    @Test
    public void booksWithoutChapterTitlesOrTableStillRead() throws Exception {
        // With an offset table but no title table, the single chapter has an empty title and
        // covers all four characters.
        List<Chapter> cs = new UmdParser().parse(file(new Umd().start(1).text(2, "T")
                .offsets(0).block("text").end())).getTextInfo().chapters;
        assertEquals(1, cs.size());
        assertEquals("", cs.get(0).title);
        assertEquals(4, cs.get(0).length);
        // With neither table, the whole text becomes one preamble chapter.
        cs = new UmdParser().parse(file(new Umd().start(1).text(2, "T").block("text").end())).getTextInfo().chapters;
        assertEquals(1, cs.size());
        assertTrue(cs.get(0).preamble);
        assertEquals(4, cs.get(0).length);
    }

    @Test
    public void rejectsFilesThatAreNotTextUmds() throws Exception {
        // Three bad inputs: a different leading value, a header of type 2, and a block that claims
        // 1 << 30 (1073741824) bytes with nothing after it.
        Umd notUmd = new Umd().i32(0x04034b50).b('#');
        Umd notText = new Umd().start(2).end();
        Umd badLength = new Umd().start(1).b('$').i32(1).i32(1 << 30);
        for (Umd u : new Umd[] {notUmd, notText, badLength}) {
            try {
                new UmdParser().parse(file(u));
                // fail() throws an AssertionError, which is not an Exception. The catch below does
                // not take it, so a file that parses fails the test.
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("It's not a"));
            }
        }
    }
}
