package com.pelverix.model;

public class Divider {
}
