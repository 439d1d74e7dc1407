package com.pelverix.model;

public class SignDetail {
}
