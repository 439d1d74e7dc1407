package com.pelverix.model;

public class LoginUser {
}
