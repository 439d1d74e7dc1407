package com.pelverix.model;

public class PriceItem {
}
