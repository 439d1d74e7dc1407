/*
 * Reads a JSON string stored as an extra ID-value pair inside the running app's APK signing block.
 * getApkPath resolves the installed APK, readSignBlockInfo finds the signing block from the ZIP
 * end record, and readExtensionInfo walks the block's pairs and keeps the value whose ID is
 * 88889999. getSignatureInfo returns that text lowercased, and getApkExtraInfo parses it into
 * ApkExtraInfo with Gson. Both public methods return null when the path, the file or the value is
 * missing.
 */
package com.pelverix.util;

import android.content.Context;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.ApkExtraInfo;
import com.pelverix.model.ZipSignInfo;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BookParser {

    public static String getSignatureInfo(Context context) {

        String apkPath = getApkPath(context);

        if (StringUtil.isEmpty(apkPath)) {
            return null;
        }

        File apkFile = new File(apkPath);

        if (!apkFile.exists()) {
            return null;
        }

        String extraJson = readExtensionInfo(apkFile.getAbsolutePath());

        if (StringUtil.isEmpty(extraJson)) return null;

        return StringUtil.toLowerCase(extraJson);
    }

    public static ApkExtraInfo getApkExtraInfo(Context context) {

        String apkPath = getApkPath(context);

        if (StringUtil.isEmpty(apkPath)) {
            return null;
        }

        File apkFile = new File(apkPath);

        if (!apkFile.exists()) {
            return null;
        }

        String extraJson = readExtensionInfo(apkFile.getAbsolutePath());

        if (StringUtil.isEmpty(extraJson)) return null;

        // A malformed value makes Gson throw; the exception is printed and null is returned
        // instead of being propagated.
        try{
            return JsonUtil.getGson().fromJson(extraJson, ApkExtraInfo.class);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null context falls back to the application instance. The code path is preferred, and the
     * resource path is used only when the code path comes back empty.
     */
    private static String getApkPath(Context context) {

        if (context == null) {
            context = SupperApplication.getInstance();
        }

        if (context == null) {
            return null;
        }

        String apkPath = context.getPackageCodePath();

        if (StringUtil.isEmpty(apkPath)) {
            apkPath = context.getPackageResourcePath();
        }
        return apkPath;
    }

    /**
     * Returns the central directory offset, the start of the signing block and the size stored in
     * the block's footer. The last 6 bytes of a ZIP with no archive comment are the 4-byte
     * little-endian central directory offset followed by the 2-byte comment length, so seeking to
     * length-6 lands on the offset.
     */
    private static ZipSignInfo readSignBlockInfo(String path) throws Exception {
        File apkFile = new File(path);
        RandomAccessFile raf = new RandomAccessFile(apkFile, "r");
        ByteBuffer buffer = null;
        //读取中央目录偏移量
        raf.seek(raf.length() - 4 - 2);
        buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        raf.readFully(buffer.array(),buffer.arrayOffset(),buffer.capacity());
        int centralDirectorySize = buffer.getInt();
        System.err.println("getSignStartIndex()，核心目录中央偏移量=" + centralDirectorySize);
        // 根据中央目录起始偏移量，读取尾部签名块长度大小
        int footerBlockPos = centralDirectorySize - 24;
        raf.seek(footerBlockPos);
        System.err.println("getSignStartIndex()，读取尾部签名块长度大小时的pos=" + footerBlockPos);
        buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        raf.readFully(buffer.array(),buffer.arrayOffset(),buffer.capacity());
        long footerBlockSize = buffer.getLong();
        System.err.println("getSignStartIndex()，尾部签名块长度大小=" + footerBlockSize);
        raf.close();
        // The stored size does not include the block's own leading 8-byte size field, so the block
        // starts size+8 bytes before the central directory; for example, offset 100000 with size
        // 4096 gives a start of 95896.
        return new ZipSignInfo(centralDirectorySize, centralDirectorySize - footerBlockSize - 8, footerBlockSize);
    }

    private static String readExtensionInfo(String path) {

        // Only the pair carrying this ID is decoded; if several pairs carry it, the last one read
        // wins.
        final int HEADER_EXTENSION_ID = 88889999;

        String extraJson = null;

        try {

            ZipSignInfo signBlockInfo = readSignBlockInfo(path);

            long signStartPos = signBlockInfo.getStartSignPos();

            File apkFile = new File(path);
            RandomAccessFile raf = new RandomAccessFile(apkFile, "r");
            //定位到签名块起始位置
            raf.seek(signStartPos);
            ByteBuffer buffer = null;
            //读取头部签名块大小
            buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            raf.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity());
            long headerBlockSize = buffer.getLong();
            System.err.println("头部签名大小：" + headerBlockSize);
            //读取键值对块
            buffer = ByteBuffer.allocate((int) (headerBlockSize - 24));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            raf.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity());
            //读取键值对
            while (buffer.hasRemaining()) {
                // Each pair is an 8-byte length, a 4-byte ID and then length-4 value bytes. A
                // length below 4 gives a negative array size, which throws and ends the walk.
                long pairSize = buffer.getLong() ;
                int key = buffer.getInt();
                int dataSize=(int)(pairSize-4);
                byte[] pairData = new byte[dataSize];
                buffer.get(pairData);
                if (key == HEADER_EXTENSION_ID) {
                    String extensionInfo = new String(pairData, 0, pairData.length, StandardCharsets.UTF_8);
                    extraJson = extensionInfo;
                    System.err.println(key + "：扩展信息=" + extensionInfo);
                } else {
                    System.err.println(key + "：数据长度" + pairData.length);
                }
            }
            //读取尾部签名块大小
            buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            raf.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity());
            long footerBlockSize = buffer.getLong();
            System.err.println("尾部签名大小：" + footerBlockSize);
            byte[] magicNumber = new byte[16];
            raf.readFully(magicNumber);
            System.err.println("魔数读取数据：" + Arrays.toString(magicNumber));
            raf.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return extraJson;
    }
}
