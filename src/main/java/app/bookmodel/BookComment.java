package app.bookmodel;

import java.io.Serializable;

/**
 * 书评 of the book detail answer ("comments"); nothing reads its fields yet.
 */
public class BookComment implements Serializable {

    private static final long serialVersionUID = 1L;
}
