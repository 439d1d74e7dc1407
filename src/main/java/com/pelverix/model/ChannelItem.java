package com.pelverix.model;

public class ChannelItem {
}
