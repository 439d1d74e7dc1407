package com.pelverix.model;

public class DeviceInfo {
}
