package com.pelverix.model;

public class FontUtil {
}
