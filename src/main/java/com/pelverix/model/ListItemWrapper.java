package com.pelverix.model;

public class ListItemWrapper {
}
