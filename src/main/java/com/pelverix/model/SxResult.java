package com.pelverix.model;

public class SxResult {
}
