package com.pelverix.model;

public class BookClubComment {
}
