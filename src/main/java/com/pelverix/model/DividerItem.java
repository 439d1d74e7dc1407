package com.pelverix.model;

public class DividerItem {
}
