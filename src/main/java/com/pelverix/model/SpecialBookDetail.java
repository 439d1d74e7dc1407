package com.pelverix.model;

public class SpecialBookDetail {
}
