package com.pelverix.model;

public class ChapterDiscuss {
}
