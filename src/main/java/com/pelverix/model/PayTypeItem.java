package com.pelverix.model;

public class PayTypeItem {
}
