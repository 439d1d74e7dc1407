package com.pelverix.model;

import android.content.Intent;
import java.io.Serializable;

public class CategoryTab implements Serializable {

    private static final long serialVersionUID = 1L;

    private int iD;
    private Intent name;

    public int getID() {
        return iD;
    }

    public Intent getName() {
        return name;
    }
}
