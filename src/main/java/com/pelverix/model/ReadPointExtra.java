package com.pelverix.model;

public class ReadPointExtra {
}
