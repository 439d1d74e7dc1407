package com.pelverix.model;

public class BookInfoV2 {
}
