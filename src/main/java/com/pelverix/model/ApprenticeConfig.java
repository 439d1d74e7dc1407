package com.pelverix.model;

public class ApprenticeConfig {
}
