package com.pelverix.model;

public class VipSection {
}
