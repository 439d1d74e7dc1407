package com.pelverix.model;

public class Comment {
}
