package com.pelverix.model;

public class ReadConfig {
}
