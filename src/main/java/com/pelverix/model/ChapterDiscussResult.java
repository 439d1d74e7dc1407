package com.pelverix.model;

public class ChapterDiscussResult {
}
