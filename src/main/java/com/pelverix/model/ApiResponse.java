package com.pelverix.model;

public class ApiResponse {
}
