package com.pelverix.model;

public class CoinAward {
}
