package com.pelverix.model;

import android.content.Intent;
import java.io.Serializable;

public class DefaultKeyword implements Serializable {

    private static final long serialVersionUID = 1L;

    private Intent bookId;
    private Intent title;

    public Intent getBookId() {
        return bookId;
    }

    public Intent getTitle() {
        return title;
    }
}
