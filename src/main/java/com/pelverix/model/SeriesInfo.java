package com.pelverix.model;

public class SeriesInfo {
}
