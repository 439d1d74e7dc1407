package com.pelverix.model;

public class SectionHeader {
}
