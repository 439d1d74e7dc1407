package com.pelverix.model;

public class BatchBuyItem {
}
