/*
 * Hashes text or a file's bytes with MD5 and writes the 16-byte digest as 32 hex digits. Both text
 * forms share toMd5_2 and differ only in case, while the file form streams the bytes through the
 * digest in chunks.
 */
package commonutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of UTF-8 text as hex: toMd5 in upper case, toMd5_2 in lower case; null gives null.
 */
public class Md5Util {

    public static String toMd5(String text) {
        return StringUtil.toUpperCase(toMd5_2(text));
    }

    public static String toMd5_2(String text) {
        if (text == null) {
            return null;
        }
        try {
            // MD5 and UTF-8 are both required on every Java platform, so the wrap into
            // IllegalStateException is not expected to run.
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 of the file's bytes, upper-case hex; null when it cannot be read.
     */
    public static String toMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            // Only the n bytes just read are hashed; the rest of the buffer may still hold data
            // from an earlier read.
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return StringUtil.toUpperCase(hex(md.digest()));
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest) {
            // Each byte gives two lower-case digits, high nibble first; the mask drops sign
            // extension, so byte -1 gives "ff" rather than a negative digit.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
