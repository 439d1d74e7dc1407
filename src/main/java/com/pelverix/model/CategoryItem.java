package com.pelverix.model;

public class CategoryItem {
}
