package com.pelverix.model;

public class BookComment {
}
