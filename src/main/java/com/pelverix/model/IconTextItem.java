package com.pelverix.model;

public class IconTextItem {
}
