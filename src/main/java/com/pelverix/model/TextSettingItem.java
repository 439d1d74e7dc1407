package com.pelverix.model;

public class TextSettingItem {
}
