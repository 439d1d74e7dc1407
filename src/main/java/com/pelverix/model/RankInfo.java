package com.pelverix.model;

public class RankInfo {
}
