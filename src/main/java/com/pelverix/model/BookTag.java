package com.pelverix.model;

public class BookTag {
}
