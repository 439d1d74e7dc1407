package com.pelverix.model;

public class ShareInfo {
}
