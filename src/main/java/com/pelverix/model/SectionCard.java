package com.pelverix.model;

public class SectionCard {
}
