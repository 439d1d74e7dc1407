package com.pelverix.model;

public class BookSearchLenovoLookAllItem {
}
