package com.pelverix.model;

public class UserManager {
}
