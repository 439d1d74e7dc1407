package com.pelverix.model;

public class ShareCountRecord {
}
