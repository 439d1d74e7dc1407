package com.pelverix.model;

public class CommentGroup {
}
