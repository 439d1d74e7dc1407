/*
 * Inflates zlib-format data with java.util.zip.Inflater, pulling output in 1024-byte chunks into a
 * byte stream first sized to the input length.
 */
package com.pelverix.util.old;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;

public class Decompressor {
    // 解压失败时返回原始数据
    public static byte[] inflate(byte[] buf) {
        Inflater inf = new Inflater();
        inf.reset();
        inf.setInput(buf);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);

        byte[] bytes = buf;
        try {
            byte[] b = new byte[1024];
            int length;
            while (!inf.finished()) {
                length = inf.inflate(b);
                // If inflate yields nothing while the stream is unfinished and starved of input or
                // waiting for a preset dictionary, the loop would spin forever; throwing sends
                // control to the catch, so buf is returned.
                if (length == 0 && !inf.finished() && (inf.needsInput() || inf.needsDictionary())) {
                    throw new IOException("incomplete or unsupported compressed data");
                }
                baos.write(b, 0, length);
            }
            bytes = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        inf.end();
        return bytes;
    }
}
