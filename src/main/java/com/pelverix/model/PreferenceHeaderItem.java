package com.pelverix.model;

public class PreferenceHeaderItem {
}
