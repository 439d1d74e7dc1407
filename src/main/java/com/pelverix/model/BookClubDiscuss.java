package com.pelverix.model;

import java.io.Serializable;

public class BookClubDiscuss implements Serializable {

    private static final long serialVersionUID = 1L;

}
