package com.pelverix.model;

public class SxPassCode {
}
