package com.pelverix.model;

public class RelatedBooks {
}
