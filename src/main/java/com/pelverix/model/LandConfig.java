package com.pelverix.model;

public class LandConfig {
}
