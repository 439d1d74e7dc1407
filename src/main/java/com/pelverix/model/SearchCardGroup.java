package com.pelverix.model;

public class SearchCardGroup {
}
