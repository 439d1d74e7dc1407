package com.pelverix.model;

public class CategoryTab {
}
