package com.pelverix.model;

public class SwitchSettingItem {
}
