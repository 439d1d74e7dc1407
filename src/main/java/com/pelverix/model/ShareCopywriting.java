package com.pelverix.model;

public class ShareCopywriting {
}
