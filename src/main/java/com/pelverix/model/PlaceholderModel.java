package com.pelverix.model;

/**
 * 用于占位的
 */
public class PlaceholderModel {
}
