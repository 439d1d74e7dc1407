package com.pelverix.model;

public class ServerConfigModel {
}
