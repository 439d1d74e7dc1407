package com.pelverix.model;

public class BulletinItem {
}
