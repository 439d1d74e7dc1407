package com.pelverix.model;

public class BalanceList {
}
