package com.pelverix.model;

public class BookClubDiscuss {
}
