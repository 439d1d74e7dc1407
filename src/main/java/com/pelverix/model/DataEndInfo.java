package com.pelverix.model;

public class DataEndInfo {
}
