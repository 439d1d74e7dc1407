package com.pelverix.model;

public class InfoPage {
}
