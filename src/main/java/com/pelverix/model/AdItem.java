package com.pelverix.model;

public class AdItem {
}
