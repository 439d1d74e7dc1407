package com.pelverix.model;

public class BookBuyRecord {
}
