package com.pelverix.model;

public class SpecialTag {
}
