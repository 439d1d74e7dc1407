package com.pelverix.util.old;

import android.util.Base64;

import app.api.ConfigManager;

import com.pelverix.model.Book;

import commonutil.Md5Util;
import commonutil.StringUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys of the encrypted book files.
 * <p>
 * A key comes from the server, and is kept in key files, encoded: Base64 of the key encrypted with
 * AES/ECB/PKCS5Padding, whose own key is the MD5 of the app config "key_secret". decodeKey gives
 * the plain key.
 * <p>
 * A book file is encrypted in blocks of getBufferSize bytes (an EPUB entry as one block): each
 * block of getMinLength bytes or more is XORed with the AES/CTR key stream of the first 16
 * characters of the plain key, the counter starting at zero in every block; a shorter block stays
 * plain. decrypt undoes that in place.
 */
public class BookKeyUtil {

    private static final int MIN_LENGTH = 16;
    private static final int BLOCK_SIZE = 64 * 1024;

    /**
     * The plain key of an encoded one; null when it can't be decoded.
     */
    public static String decodeKey(String encoded) {
        if (StringUtil.isEmpty(encoded)) {
            return null;
        }
        try {
            byte[] secret = Md5Util.toMd5(ConfigManager.getKeySecret()).toLowerCase().substring(0, 16).getBytes("UTF-8");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
            return new String(c.doFinal(Base64.decode(encoded.trim(), Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The plain key of a key file, which holds the encoded key as FileNameUtil reads it.
     */
    public static String readKeyFromFile(String path) {
        return decodeKey(FileNameUtil.readBookKeyFile(path));
    }

    /**
     * The plain key the book was given, or null.
     */
    public static String getBookKey(Book book) {
        if (book == null) {
            return null;
        }
        return StringUtil.isNotEmpty(book.getBookKey2()) ? book.getBookKey2() : book.getBk3();
    }

    public static int getMinLength() {
        return MIN_LENGTH;
    }

    /**
     * The block size of a file of the given length.
     */
    public static int getBufferSize(long fileLength) {
        return (int) Math.max(MIN_LENGTH, Math.min(fileLength, BLOCK_SIZE));
    }

    /**
     * Decrypts one block in place with a 16-character key.
     */
    public static void decrypt(byte[] data, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(new byte[16]));
        byte[] plain = c.doFinal(data);
        System.arraycopy(plain, 0, data, 0, data.length);
    }
}
