package com.pelverix.model;

public class BlankItem {
}
