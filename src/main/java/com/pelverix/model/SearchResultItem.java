package com.pelverix.model;

public class SearchResultItem {
}
