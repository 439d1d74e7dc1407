package com.pelverix.model;

public class ShareItem {
}
