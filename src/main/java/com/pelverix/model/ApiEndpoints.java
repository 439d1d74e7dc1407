package com.pelverix.model;

public class ApiEndpoints {
}
