package com.pelverix.model;

public class DebugMode {
}
