package com.pelverix.model;

public class CommentPage {
}
