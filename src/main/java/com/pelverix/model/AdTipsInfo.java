package com.pelverix.model;

public class AdTipsInfo {
}
