package com.pelverix.model;

public class NoteTag {
}
