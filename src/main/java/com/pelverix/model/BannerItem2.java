package com.pelverix.model;

public class BannerItem2 {
}
