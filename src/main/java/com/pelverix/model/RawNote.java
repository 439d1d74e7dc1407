package com.pelverix.model;

public class RawNote {
}
