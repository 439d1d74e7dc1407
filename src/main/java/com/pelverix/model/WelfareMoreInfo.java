package com.pelverix.model;

public class WelfareMoreInfo {
}
