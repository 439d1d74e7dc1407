package com.pelverix.model;

public class UserSearchResult {
}
