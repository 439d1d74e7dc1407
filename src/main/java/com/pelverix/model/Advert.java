package com.pelverix.model;

public class Advert {
}
