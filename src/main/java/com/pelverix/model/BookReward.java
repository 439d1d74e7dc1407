package com.pelverix.model;

public class BookReward {
}
