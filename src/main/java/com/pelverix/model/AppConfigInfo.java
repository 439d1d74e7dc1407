package com.pelverix.model;

public class AppConfigInfo {
}
