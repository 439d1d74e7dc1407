package com.pelverix.model;

public class LocationInfo {
}
