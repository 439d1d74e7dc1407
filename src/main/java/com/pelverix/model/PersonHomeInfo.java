package com.pelverix.model;

public class PersonHomeInfo {
}
