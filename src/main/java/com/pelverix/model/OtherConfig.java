package com.pelverix.model;

public class OtherConfig {
}
