package com.pelverix.model;

public class ReadLog {
}
