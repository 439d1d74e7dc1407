package com.pelverix.model;

public class UserDetail {
}
