package com.pelverix.model;

public class BfdParams {
}
