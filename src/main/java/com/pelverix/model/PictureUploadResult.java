package com.pelverix.model;

public class PictureUploadResult {
}
