package com.pelverix.model;

public class VipInfo {
}
