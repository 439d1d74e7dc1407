package com.pelverix.model;

public class SearchCommunityItem {
}
