package com.pelverix.model;

public class BookSearchHotKeyItem {
}
