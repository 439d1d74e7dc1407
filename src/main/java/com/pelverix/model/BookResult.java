package com.pelverix.model;

public class BookResult {
}
