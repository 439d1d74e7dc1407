package com.pelverix.model;

public class BookCategory {
}
