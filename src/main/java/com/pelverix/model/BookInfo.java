package com.pelverix.model;

public class BookInfo {
}
