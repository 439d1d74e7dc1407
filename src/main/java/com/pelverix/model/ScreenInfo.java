package com.pelverix.model;

public class ScreenInfo {
}
