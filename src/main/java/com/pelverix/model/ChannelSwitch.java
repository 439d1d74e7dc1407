package com.pelverix.model;

public class ChannelSwitch {
}
