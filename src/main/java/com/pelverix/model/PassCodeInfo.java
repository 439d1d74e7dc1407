package com.pelverix.model;

public class PassCodeInfo {
}
