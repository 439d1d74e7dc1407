package com.pelverix.model;

public class SearchKeyword {
}
