package app.bookmodel;

import java.io.Serializable;

/**
 * 书籍详情里的用户信息 ("userInfo" of the book detail answer); nothing reads its fields yet.
 */
public class ApprenticeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
