package com.pelverix.model;

public class BookClubCommentPage {
}
