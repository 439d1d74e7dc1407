package com.pelverix.model;

public class MoreItem {
}
