package com.pelverix.model;

public class HotBook {
}
