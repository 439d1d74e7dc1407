package com.pelverix.model;

public class ProgressSyncDate {
}
