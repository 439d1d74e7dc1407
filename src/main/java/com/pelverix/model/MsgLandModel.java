package com.pelverix.model;

public class MsgLandModel {
}
