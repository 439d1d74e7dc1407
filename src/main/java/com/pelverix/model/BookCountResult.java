package com.pelverix.model;

public class BookCountResult {
}
