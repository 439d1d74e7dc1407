package com.pelverix.model;

/**
 * 空内容
 */
public class EmptyModel {

}
