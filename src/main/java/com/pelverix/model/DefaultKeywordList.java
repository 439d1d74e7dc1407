package com.pelverix.model;

public class DefaultKeywordList {
}
