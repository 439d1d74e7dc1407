package com.pelverix.model;

public class PurchaseResult {
}
