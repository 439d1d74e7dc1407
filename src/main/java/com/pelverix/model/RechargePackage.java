package com.pelverix.model;

public class RechargePackage {
}
