package com.pelverix.model;

public class LuckyUser {
}
