package com.pelverix.model;

public class RelateBooks {
}
