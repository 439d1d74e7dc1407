package com.pelverix.model;

import java.io.Serializable;

public class BookCategory implements Serializable {

    private static final long serialVersionUID = 1L;

}
