package com.pelverix.model;

public class BookGroupInfo {
}
