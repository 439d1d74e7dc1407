package com.pelverix.model;

public class TaskItem {
}
