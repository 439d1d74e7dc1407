package com.pelverix.model;

public class CommentItem {
}
