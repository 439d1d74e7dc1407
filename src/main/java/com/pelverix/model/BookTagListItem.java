package com.pelverix.model;

public class BookTagListItem {
}
