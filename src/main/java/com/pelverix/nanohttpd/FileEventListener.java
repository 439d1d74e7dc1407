package com.pelverix.nanohttpd;

/**
 * Told by WifiFileServer about files a browser uploads or deletes, and asked for the files it
 * lists and serves. A listener that keeps no file list serves an empty one.
 */
public interface FileEventListener {

    void onFileUploaded(String fileName, String filePath);

    default void onFileDeleted(String fileId) {
    }

    default String getFileListJson() {
        return "[]";
    }

    default String getFilePath(String fileId) {
        return null;
    }
}
