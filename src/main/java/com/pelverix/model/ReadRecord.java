package com.pelverix.model;

public class ReadRecord {
}
