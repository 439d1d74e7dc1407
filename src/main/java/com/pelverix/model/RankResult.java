package com.pelverix.model;

public class RankResult {
}
