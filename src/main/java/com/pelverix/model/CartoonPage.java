package com.pelverix.model;

public class CartoonPage {
}
