package com.pelverix.model;

public class BeanResultData {
}
