package com.pelverix.model;

/**
 * Java serialization stores enum constants by name, so renaming one breaks stored values.
 */
public enum SourceType {
    Locale, // 本地
    Server; // 服务器
}
