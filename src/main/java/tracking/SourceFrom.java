package tracking;

import java.io.Serializable;

public class SourceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

}
