package com.pelverix.model;

public class ResultData {
}
