package com.pelverix.model;

public class ResultWrapper {
}
