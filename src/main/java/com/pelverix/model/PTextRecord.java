package com.pelverix.model;

public class PTextRecord {
}
