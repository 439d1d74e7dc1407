package com.pelverix.model;

public class BookSearchLenovoActItem {
}
