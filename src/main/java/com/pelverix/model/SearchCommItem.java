package com.pelverix.model;

public class SearchCommItem {
}
