package com.pelverix.model;

public class BookListResult {
}
