package com.pelverix.model;

public class SkinItem {
}
