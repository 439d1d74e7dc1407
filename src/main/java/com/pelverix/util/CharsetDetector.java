/*
 * Guesses a file's text encoding with UniversalDetector and returns the charset name, or null when
 * nothing is detected or the file cannot be read.
 */
package com.pelverix.util;

import java.io.FileInputStream;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

public class CharsetDetector {

    // 字符集探测工具类
    private static UniversalDetector detector;

    static {
        detector = new UniversalDetector(null);
    }

    public static String detectCharset(String path){

        String charset = null ;
        try (InputStream fis=new FileInputStream(path)) {
            byte[] buf=new byte[4096];
            int nread;
            // Feeding stops at end of file or as soon as the detector has decided, so a large file
            // is not always read in full.
            while ((nread = fis.read(buf))>0&&!detector.isDone()) {
                //buf就是用来判断编码的内容byte的数组，nread是实际得到的长度。
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            charset = detector.getDetectedCharset() ;
            // The single static detector is reset after each detection so that the next call
            // starts from a clean state.
            detector.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return charset ;
    }
}
