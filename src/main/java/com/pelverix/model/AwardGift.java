package com.pelverix.model;

public class AwardGift {
}
