package com.pelverix.model;

import java.io.Serializable;

public class BookInfoV2 implements Serializable {

    private static final long serialVersionUID = 1L;

}
