package com.pelverix.model;

public class SearchCard {
}
