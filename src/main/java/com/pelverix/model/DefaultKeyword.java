package com.pelverix.model;

public class DefaultKeyword {
}
