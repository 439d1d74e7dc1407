package com.pelverix.model;

public class PunchPrize {
}
