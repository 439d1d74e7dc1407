package com.pelverix.model;

public class EmptyCommentItem {
}
