package com.pelverix.model;

public class BookGroup {
}
