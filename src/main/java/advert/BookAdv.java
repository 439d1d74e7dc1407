package advert;

import java.io.Serializable;

public class BookAdv implements Serializable {

    private static final long serialVersionUID = 1L;

}
