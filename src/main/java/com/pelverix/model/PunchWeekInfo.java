package com.pelverix.model;

public class PunchWeekInfo {
}
