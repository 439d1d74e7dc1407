package com.pelverix.model;

public class BaiduAdInfo {
}
