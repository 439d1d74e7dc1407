package com.pelverix.model;

public class UploadResult {
}
