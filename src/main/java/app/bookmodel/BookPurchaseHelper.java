package app.bookmodel;

import java.io.Serializable;

/**
 * 书籍详情里的应用信息 ("bookApp" of the book detail answer); nothing reads its fields yet.
 */
public class BookPurchaseHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
