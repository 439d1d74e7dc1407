package com.pelverix.model;

public class BuyRecordItem {
}
