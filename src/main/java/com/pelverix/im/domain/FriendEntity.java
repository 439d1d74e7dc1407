package com.pelverix.im.domain;

public class FriendEntity {
}
