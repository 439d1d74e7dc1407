package com.pelverix.model;

public class ToggleItem {
}
