package com.pelverix.model;

public class BookClubDetail {
}
