package com.pelverix.model;

public class BookExtraInfo {
}
