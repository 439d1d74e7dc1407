package com.pelverix.model;

public class Category {
}
