package com.pelverix.model;

public class BookNote {
}
