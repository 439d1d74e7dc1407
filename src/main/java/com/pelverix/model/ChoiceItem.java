package com.pelverix.model;

public class ChoiceItem {
}
