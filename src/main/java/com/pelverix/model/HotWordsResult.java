package com.pelverix.model;

public class HotWordsResult {
}
