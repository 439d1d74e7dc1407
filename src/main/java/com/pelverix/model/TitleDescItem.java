package com.pelverix.model;

public class TitleDescItem {
}
