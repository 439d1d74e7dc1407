package com.pelverix.model;

public class ChapterRow {
}
