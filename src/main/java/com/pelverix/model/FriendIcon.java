package com.pelverix.model;

public class FriendIcon {
}
