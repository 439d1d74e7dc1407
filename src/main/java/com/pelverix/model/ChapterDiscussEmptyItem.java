package com.pelverix.model;

public class ChapterDiscussEmptyItem {
}
