package com.pelverix.model;

public class CoinInfo {
}
