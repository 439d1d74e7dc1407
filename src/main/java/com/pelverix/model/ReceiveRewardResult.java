package com.pelverix.model;

public class ReceiveRewardResult {
}
