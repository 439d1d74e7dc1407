package com.pelverix.model;

public class SendStat {
}
