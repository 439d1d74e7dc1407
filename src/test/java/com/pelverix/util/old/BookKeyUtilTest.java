/*
 * Checks the app's old book-key handling in three tests. A key that the server sends is
 * AES/ECB-encrypted with a 16-byte key built from the configured key secret, then Base64-encoded,
 * and it must decode back to the plain key. A string that does not decode to a key must give null.
 * A text book encrypted block by block with AES/CTR, using the key's first 16 characters and a
 * zero IV, is written beside the temp folder, and CreatContent.decryptBook must return a path
 * whose file holds the original text.
 */
package com.pelverix.util.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import app.api.ConfigManager;

import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import commonutil.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The book keys as the server sends them, and an encrypted book opened with its key.
 */
@RunWith(RobolectricTestRunner.class)
public class BookKeyUtilTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Only the first 16 characters become the AES-128 book key, while decodeKey must give back the
     * whole string.
     */
    private static final String KEY = "0123456789abcdef-rest-of-key";

    @Test
    public void serverKeyDecodesToThePlainKey() throws Exception {
        // The server's key is built here: the lowercase MD5 hex of the secret, cut to its first 16
        // characters, gives 16 UTF-8 bytes, which is a 128-bit AES key.
        byte[] secret = Md5Util.toMd5(ConfigManager.getKeySecret()).toLowerCase().substring(0, 16).getBytes(UTF8);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
        String sent = Base64.encodeToString(c.doFinal(KEY.getBytes(UTF8)), Base64.NO_WRAP);
        assertEquals(KEY, BookKeyUtil.decodeKey(sent));
    }

    @Test
    public void keyThatDoesNotDecodeIsNull() {
        assertNull(BookKeyUtil.decodeKey("bm90IGEga2V5IGF0IGFsbA=="));
    }

    @Test
    public void encryptedTxtBookDecryptsToItsText() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The text grows to at least 150000 characters so that it spans several blocks. The mixed
        // Chinese and ASCII gives multi-byte UTF-8 sequences that can cross block edges.
        while (sb.length() < 150000) {
            sb.append("第").append(sb.length()).append("章 the quick brown fox\n");
        }
        byte[] plain = sb.toString().getBytes(UTF8);
        File dir = new File(PathUtil.tempPath);
        dir.mkdirs();
        File src = new File(dir.getParentFile(), "book.kdat");
        // Blocks of getBufferSize bytes, each XORed from the start of the key stream; a last
        // block shorter than getMinLength stays plain.
        int size = BookKeyUtil.getBufferSize(plain.length);
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        for (int off = 0; off < plain.length; off += size) {
            byte[] block = Arrays.copyOfRange(plain, off, Math.min(plain.length, off + size));
            if (block.length >= BookKeyUtil.getMinLength()) {
                Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.substring(0, 16).getBytes(UTF8), "AES"),
                        new IvParameterSpec(new byte[16]));
                block = c.doFinal(block);
            }
            enc.write(block);
        }
        FileOutputStream out = new FileOutputStream(src);
        out.write(enc.toByteArray());
        out.close();

        Book book = new Book();
        book.setBookURL("/books/book.kdat");
        book.setBookKey2(KEY);
        String path = CreatContent.decryptBook(src.getAbsolutePath(), book);

        // The file is decoded as UTF-8 and compared whole, so a block that was skipped, misplaced
        // or wrongly decrypted would fail the test.
        assertEquals(sb.toString(), new String(Files.readAllBytes(new File(path).toPath()), UTF8));
    }
}
