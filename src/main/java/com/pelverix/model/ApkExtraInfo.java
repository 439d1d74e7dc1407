package com.pelverix.model;

public class ApkExtraInfo {
}
