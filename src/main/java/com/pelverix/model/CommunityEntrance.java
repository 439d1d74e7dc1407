package com.pelverix.model;

public class CommunityEntrance {
}
