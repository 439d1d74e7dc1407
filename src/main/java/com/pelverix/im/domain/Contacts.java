package com.pelverix.im.domain;

import java.io.Serializable;

public class Contacts implements Serializable {

    private static final long serialVersionUID = 1L;

}
