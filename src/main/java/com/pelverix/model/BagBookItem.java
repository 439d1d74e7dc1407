package com.pelverix.model;

public class BagBookItem {
}
