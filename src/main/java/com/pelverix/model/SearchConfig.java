package com.pelverix.model;

public class SearchConfig {
}
