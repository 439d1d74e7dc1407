package com.pelverix.model;

/**
 * The reply of a picture upload: the pictures' addresses, which the picture selector reads as its
 * PictureUploadResult.
 */
public class UploadResult extends PictureUploadResult {

    private static final long serialVersionUID = 1L;
}
