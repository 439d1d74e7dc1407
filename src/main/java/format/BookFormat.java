package format;

import java.io.Serializable;

public class BookFormat implements Serializable {

    private static final long serialVersionUID = 1L;

}
