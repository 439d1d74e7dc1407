/*
 * Serializable record of a file's MD5 and its upload status code; the status is 0 unless the
 * two-argument constructor sets it.
 */
package com.pelverix.model;

import java.io.Serializable;

public class FileUploadStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileMd5;

    private int uploadStatus = 0;

    public FileUploadStatus() {
    }

    public FileUploadStatus(String fileMd5, int uploadStatus) {
        this.fileMd5 = fileMd5;
        this.uploadStatus = uploadStatus;
    }

    public String getFileMd5() {
        return fileMd5;
    }


    public int getUploadStatus() {
        return uploadStatus;
    }

}
