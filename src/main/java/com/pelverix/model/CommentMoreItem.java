package com.pelverix.model;

public class CommentMoreItem {
}
